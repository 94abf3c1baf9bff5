/*
 * Reads and writes event-lock data for the application's active event. Settings come from the
 * event's settings document, and the user's code comes from the cached personal document. New
 * codes are saved asynchronously. Reading the settings also copies the lock-enabled flag onto the
 * event, so calling it has a side effect.
 */
package com.prirero.android.lock.event.data;

import androidx.annotation.Nullable;

import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.PrireRoLog;

public class EventLockDataServiceApiImpl implements LockDataServiceApi {

    private static final String TAG = EventLockDataServiceApiImpl.class.getSimpleName();

    @Override
    public LockProperties getLockSettingsData() {
        PrireRoEvent prireRoEvent = PrireRoApplication.getInstance().getActiveEvent();
        // Fails with Guava's VerifyException when no event is active, rather than returning null
        // settings.
        Verify.verifyNotNull(prireRoEvent, "PrireRoEvent is NULL!");
        LockProperties lockProperties = new LockProperties(prireRoEvent.getSettingsDocument().getEventLockSetting());
        // Keeps the event's locked state in line with the settings just read, on every call.
        prireRoEvent.setIsLocked(lockProperties.isLockEnabled());
        return lockProperties;
    }

    @Nullable
    @Override
    public LockData getLockData() {
        // Stays null when the local database read throws, so callers must handle a null result.
        LockData lockData = null;
        try {
            PrireRoEvent prireRoEvent = PrireRoApplication.getInstance().getActiveEvent();
            lockData = MeDoc.getCachedMeDocument().getLockData(prireRoEvent);
        } catch (LocalDbTask.LocalDbException e) {
            PrireRoLog.e(TAG, e.getMessage());
        }
        return lockData;
    }

    @Override
    public void saveLockData(LockData lockData, final LockDataServiceCallback saveLockDataCallback) {
        final PrireRoEvent prireRoEvent = PrireRoApplication.getInstance().getActiveEvent();
        // Two nested subscriptions: the outer one loads the personal document and the inner one
        // stores the code. The callback fires only when both succeed. Errors in either stage are
        // only logged, so the caller hears nothing on failure.
        MeDoc.get().subscribe(meDoc -> meDoc.storeLockCode(prireRoEvent, lockData).subscribe(saveLockDataCallback::onSaved,
                throwable -> PrireRoLog.e(TAG, throwable.getMessage())),
                throwable -> PrireRoLog.e(TAG, throwable.getMessage()));
    }
}
