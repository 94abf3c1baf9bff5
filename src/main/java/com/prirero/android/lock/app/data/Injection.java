package com.prirero.android.lock.app.data;

/**
 * Provides the app lock repositories. One instance of each is shared, so their caches hold across
 * the lock screens.
 */
public class Injection {

    private Injection() {
    }

    private static class LockDataRepositoryHolder {
        private static final AppLockDataRepository INSTANCE =
                new InAssetsLockRepository(new AppLockDataServiceApiImpl());
    }

    private static class DocumentRepositoryHolder {
        private static final DocumentRepository INSTANCE =
                new InCouchDbRepository(new DocumentDataServiceApiImpl());
    }

    public static AppLockDataRepository provideLockDataRepository() {
        return LockDataRepositoryHolder.INSTANCE;
    }

    public static DocumentRepository provideDocumentRepository() {
        return DocumentRepositoryHolder.INSTANCE;
    }
}
