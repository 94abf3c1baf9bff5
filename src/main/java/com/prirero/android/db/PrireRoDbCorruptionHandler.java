/*
 * Handles a Couchbase Lite SQLCipher corruption callback by logging and reporting it, then mapping
 * the database file back to an event. A database matching no event is simply closed. For a matched
 * event it checks the event's device database: it counts corruptions per database name in a
 * process-wide static map, writes a probe document and reads each mandatory doc. Any exception
 * from that check closes the database and removes the event. Once removal succeeds, the event is
 * marked for reload and the me document is refreshed.
 */
package com.prirero.android.db;

import android.util.Log;

import androidx.annotation.Nullable;

import com.annimon.stream.Stream;
import com.couchbase.lite.spotme.DbCorruptionHandler;
import com.couchbase.lite.support.FileDirUtils;
import com.google.common.base.Verify;
import com.google.common.base.VerifyException;
import com.google.common.collect.ImmutableMap;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.prirero.android.metadata.DocsId;
import com.prirero.android.tasks.RemoveEventTask;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.joda.time.DateTime;

public class PrireRoDbCorruptionHandler implements DbCorruptionHandler<SQLiteDatabase> {

    private static final String TAG = PrireRoDbCorruptionHandler.class.getSimpleName();
    private static final int MAX_ALLOWED_CORRUPTIONS = 3;

    /**
     * Keyed by database name and kept for the life of the process; entries are only ever
     * increased, never removed.
     */
    private static final HashMap<String, Integer> occurredCorruptions = new HashMap<>();

    @Override
    public void onCorruption(final SQLiteDatabase db) {
        // Verify that the DB can still be written and read, that it is not constantly
        // corrupted and that mandatory docs are there. Restore the event otherwise
        final String dbName = FileDirUtils.getDatabaseNameFromPath(db.getPath());
        // The reported count is the value before verifyCorruption adds this occurrence.
        logAndReportCorruption(dbName, db.isOpen());
        final PrireRoEvent corruptedEvent = getCorruptedEvent(dbName);
        if (corruptedEvent == null) {
            PrireRoLog.e(TAG, "No matching event found for corrupted db. Silently closing " + dbName);
            closeDb(db);
        } else {
            try {
                verifyCorruption(corruptedEvent);
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Failed to read/write from corrupted DB. Reactivating event now.", e);
                closeDb(db);
                // Restore runs only after removal succeeds, with the flag telling whether the
                // removed event was the active one.
                new RemoveEventTask.RemoveEventAndClearUiTask() {
                    @Override
                    protected void onSuccess(Boolean isActiveEventRemoved) {
                        super.onSuccess(isActiveEventRemoved);
                        restoreEvent(corruptedEvent, isActiveEventRemoved);
                    }
                }.safelyExecute(corruptedEvent);
            }
        }
    }

    private void logAndReportCorruption(String dbName, boolean isDbOpened) {
        ImmutableMap<String, Object> errorData = ImmutableMap.of(
                "db_name", dbName,
                "db_open", isDbOpened,
                "previous_corruptions", getPreviouslyOccurredCorruptions(dbName));
        Log.e(TAG, "DB is corrupted: " + errorData);
        ReportingUtils.logHandledException(new IllegalStateException("DB is corrupted"), errorData);
    }

    private void verifyCorruption(PrireRoEvent event) throws IOException, RuntimeException {
        PrireRoDatabase deviceDatabase = getDeviceDatabase(event);
        String deviceDatabaseName = deviceDatabase.getDatabaseName();

        // Counted before the probes run. On a fourth corruption, previous is 3 and cur is 4, which
        // exceeds 3, so VerifyException is thrown and the stored count stays at 3. Every later
        // call for that name therefore fails too.
        verifyCorruptionsNumber(deviceDatabaseName);

        // Verify write to db
        PrireRoDocument writeDoc = new PrireRoDocument();
        // The person id and current millis make each probe a new document rather than an update of
        // an earlier one.
        writeDoc.setId("db_corrupted_" + event.getActivatedPerson().getId() + "_" + DateTime.now().getMillis());
        deviceDatabase.create(writeDoc);
        PrireRoLog.i(TAG, "SUCCESSFUL write to corrupted DB: " + deviceDatabaseName + ", doc _id: " + writeDoc.getId());

        // Verify that all necessary docs are successfully read
        for (String mandatoryDocId : DocsId.getMandatoryDocs(event)) {
            PrireRoLog.d(TAG, "Checking mandatory doc: " + mandatoryDocId);
            //noinspection unused
            Map readDoc = deviceDatabase.get(Map.class, mandatoryDocId);
        }
        PrireRoLog.e(TAG, "SUCCESSFULLY read from mandatory docs from DB.");
    }

    private PrireRoDatabase getDeviceDatabase(PrireRoEvent event) {
        return event.getDeviceDatabase();
    }

    @Nullable
    public PrireRoEvent getCorruptedEvent(String dbName) throws IllegalStateException {
        PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();

        // The active event is checked first. Otherwise the result is the first event in the cached
        // me document whose local database name matches, or null when none does.
        return (dbName.equals(PrireRoApi.getEventLocalDatabaseName(activeEvent)))
               ? activeEvent
               : Stream
                       .of(MeDoc.getCachedMeDocument().getEvents().values())
                       .filter(event -> dbName.equals(PrireRoApi.getEventLocalDatabaseName(event)))
                       .findFirst()
                       .orElse(null);
    }

    private void closeDb(SQLiteDatabase db) {
        // Closing is skipped for an already closed handle, and close errors are swallowed so the
        // handler itself does not fail.
        if (db.isOpen()) {
            try {
                db.close();
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to close corrupted database. Ignoring.", e);
            }
        }
    }

    private void restoreEvent(PrireRoEvent event, Boolean isActiveEventRemoved) {
        // Clearing the initial-load flag makes the event load again; the sync screen is started
        // only when the active event was the one removed.
        event.setInitialLoadCompleted(false);
        MeDoc.getAndSaveAsync();
        if (isActiveEventRemoved) {
            SyncFragment.startSyncFragmentWithPendingEvent(event);
        }
    }

    /**
     * Synchronized on the class so the read, increment and store happen atomically with respect to
     * other counter reads.
     */
    private static synchronized void verifyCorruptionsNumber(String dbName) throws VerifyException {
        int previous = getPreviouslyOccurredCorruptions(dbName);
        int cur = previous + 1;
        Verify.verify(cur <= MAX_ALLOWED_CORRUPTIONS, dbName + " is constantly corrupted");
        setPreviouslyOccurredCorruptions(dbName, cur);
    }

    private static synchronized int getPreviouslyOccurredCorruptions(String dbName) {
        return (occurredCorruptions.containsKey(dbName))
               ? occurredCorruptions.get(dbName)
               : 0;
    }

    /**
     * Not synchronized itself; its only caller, verifyCorruptionsNumber, already holds the class
     * lock.
     */
    private static Integer setPreviouslyOccurredCorruptions(String dbName, int cur) {
        return occurredCorruptions.put(dbName, cur);
    }
}
