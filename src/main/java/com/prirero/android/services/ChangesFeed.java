/*
 * Keeps at most one change listener registered, on the device database of the active event, and
 * turns each change into local broadcasts. startChangesFeed and stopChangesFeed share
 * watchedDatabase under the instance lock, so a start and a stop cannot interleave. changed
 * receives batches of changes and hands each current revision to notifyDocumentChanged, which
 * reads the document once and builds every broadcast from that one copy.
 */
package com.prirero.android.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.ReloadThemeTask;
import com.prirero.android.utils.PrireRoLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the active event's device database and turns each changed document into local reload
 * broadcasts: one for its id and one for its fp type, carrying the id and the document
 * ("changed_doc_id", "changed_doc"), which the reload receivers pick up through
 * {@link AppReloadFilter}. A changed "theme" document also reloads the event theme, which then
 * broadcasts {@link #THEME_UPDATED_ACTION}.
 */
public class ChangesFeed implements Database.ChangeListener {

    public static final String THEME_UPDATED_ACTION = "com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION";
    public static final String CHANGED_DOC_ID_EXTRA = "changed_doc_id";
    public static final String CHANGED_DOC_EXTRA = "changed_doc";

    private static final String TAG = ChangesFeed.class.getSimpleName();
    private static final String THEME_DOC_ID = "theme";
    private static final String FP_TYPE_KEY = "fp_type";

    /**
     * Read once when the singleton is created and used both to find the database and as the
     * context for the broadcast manager.
     */
    private final PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
    /**
     * The database this listener is registered on, or null when no feed runs; compared by identity
     * to detect a restart on the same database.
     */
    private Database watchedDatabase;

    private ChangesFeed() {
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once, without extra locking.
     */
    private static class SingletonHelper {
        private static final ChangesFeed INSTANCE = new ChangesFeed();
    }

    public static ChangesFeed getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Starts watching the active event's device database; a feed already running on another
     * database is moved over.
     */
    public synchronized void startChangesFeed() {
        PrireRoEvent event = prireRoApplication.getActiveEvent();
        if (event == null) {
            return;
        }
        try {
            Database database = prireRoApplication.getCouchbaseManager()
                    .getExistingDatabase(PrireRoApi.getEventLocalDatabaseName(event));
            // Same database (or both null) means nothing to move, so the listener is not
            // registered twice.
            if (database == watchedDatabase) {
                return;
            }
            // The old registration is removed before the new one, so changes of a previous event's
            // database stop arriving; if the new database does not exist, the feed simply ends up
            // stopped.
            stopChangesFeed();
            if (database != null) {
                database.addChangeListener(this);
                watchedDatabase = database;
            }
        } catch (CouchbaseLiteException e) {
            PrireRoLog.e(TAG, "Unable to start the changes feed", e);
        }
    }

    public synchronized void stopChangesFeed() {
        if (watchedDatabase != null) {
            watchedDatabase.removeChangeListener(this);
            watchedDatabase = null;
        }
    }

    @Override
    public void changed(Database.ChangeEvent event) {
        Database database = event.getSource();
        for (DocumentChange change : event.getChanges()) {
            // Only current revisions are forwarded, so conflicting or superseded revisions of the
            // same document produce no broadcast.
            if (change.isCurrentRevision()) {
                notifyDocumentChanged(database, change.getDocumentId());
            }
        }
    }

    private void notifyDocumentChanged(Database database, String docId) {
        // Stays null when the document is absent or has no properties; the id broadcast still goes
        // out, but without the document and without an fp type broadcast.
        HashMap<String, Object> properties = null;
        Document document = database.getExistingDocument(docId);
        if (document != null && document.getProperties() != null) {
            properties = new HashMap<>(document.getProperties());
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(prireRoApplication);
        broadcastManager.sendBroadcast(newChangeIntent(AppReloadFilter.docIdAction(docId), docId, properties));
        // Only a String fp_type gives a second broadcast; for example a changed "nav_home" with
        // fp_type "nav" sends one for the id action of "nav_home" and one for the fp type action
        // of "nav".
        Object fpType = properties != null ? properties.get(FP_TYPE_KEY) : null;
        if (fpType instanceof String) {
            broadcastManager.sendBroadcast(newChangeIntent(AppReloadFilter.fpTypeAction((String) fpType), docId, properties));
        }

        PrireRoEvent activeEvent = prireRoApplication.getActiveEvent();
        if (THEME_DOC_ID.equals(docId) && activeEvent != null) {
            new ReloadThemeTask().execute(activeEvent);
        }
    }

    private static Intent newChangeIntent(String action, String docId, Map<String, Object> properties) {
        Intent intent = new Intent(action);
        intent.putExtra(CHANGED_DOC_ID_EXTRA, docId);
        if (properties != null) {
            // Each intent gets its own copy, so a receiver that changes the map of one broadcast
            // does not change what the other broadcast carries.
            intent.putExtra(CHANGED_DOC_EXTRA, new HashMap<>(properties));
        }
        return intent;
    }
}
