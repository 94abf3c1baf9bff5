package com.prirero.android.lock.event.data;

/**
 * Provides the event lock repository. One instance is shared by the event lock screens.
 */
public class Injection {

    private Injection() {
    }

    private static class LockDataRepositoryHolder {
        private static final LockDataRepository INSTANCE =
                new InDbLockRepository(new EventLockDataServiceApiImpl());
    }

    public static LockDataRepository provideLockDataRepository() {
        return LockDataRepositoryHolder.INSTANCE;
    }
}
