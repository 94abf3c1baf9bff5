/*
 * Exercises KeyValueDb, the store MeDoc saves into. The tests cover a value surviving a reopen of
 * the store on the same files, and MeDoc recovering from an unreadable key-value copy by loading
 * the Couchbase Lite local database and writing the copy back. They also check that two named
 * stores keep the same key apart. Reflection reaches two private static fields, KeyValueDb's
 * snappyDb handle and MeDoc's loaded instance, to reopen the store and to force a reload.
 */
package com.prirero.android.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.KeyValueDb;
import com.prirero.android.models.MeDoc;
import com.snappydb.DB;
import com.snappydb.DBFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

/** The key-value store behind KeyValueDb and MeDoc (SnappyDB's stand-in). */
@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {

    /** Opens the store again on the same files, as a new process does (the stand-in keeps nothing in memory). */
    private static void restartKeyValueStore() throws Exception {
        Field store = KeyValueDb.class.getDeclaredField("snappyDb");
        store.setAccessible(true);
        DB before = (DB) store.get(null);
        // The open DB's folder field is read so the reopen below can point at the same directory.
        Field folder = before.getClass().getDeclaredField("folder");
        folder.setAccessible(true);
        java.io.File dir = (java.io.File) folder.get(before);
        // DBFactory.open resolves a name under getFilesDir, so returning the folder's parent with
        // the folder's name reopens exactly the existing files.
        android.content.Context context = new android.content.ContextWrapper(PrireRoApplication.getInstance()) {
            @Override
            public java.io.File getFilesDir() {
                return dir.getParentFile();
            }
        };
        // Replacing the static handle sends every later KeyValueDb call through the reopened
        // store.
        store.set(null, DBFactory.open(context, dir.getName()));
    }

    @Test
    public void meDocValueKeptAcrossARestartOfTheStore() throws Exception {
        Foundation.startApp();
        MeDoc me = MeDoc.get().blockingGet();
        // A random code keeps a value left over from an earlier run from passing the check.
        String code = "code-" + UUID.randomUUID();
        me.setPublicAppCode(code);
        me.save().blockingAwait();

        restartKeyValueStore();
        // Read through a fresh KeyValueDb on "MeDatabase" under MeDoc.DOCUMENT_ID, the key the
        // save above wrote to.
        MeDoc stored = new KeyValueDb("MeDatabase").get(MeDoc.DOCUMENT_ID, MeDoc.class);
        assertEquals(code, stored.getPublicAppCode());
    }

    @Test
    public void unreadableMeDocCopyIsLoadedFromTheLocalDatabase() throws Exception {
        Foundation.startApp();
        MeDoc me = MeDoc.get().blockingGet();
        String landing = "landing-" + UUID.randomUUID();
        me.setLandingEvent(landing);
        me.save().blockingAwait();
        // The Couchbase Lite copy follows the key-value write in the background.
        Foundation.waitFor("the me document in the local database", () -> landing.equals(localDatabaseLanding()));

        KeyValueDb meStore = new KeyValueDb("MeDatabase");
        // A plain string stored under the me document's key cannot be read back as a MeDoc.
        meStore.put(MeDoc.DOCUMENT_ID, "not a me document");
        // Clearing the loaded instance makes getMeDocSync load from storage instead of handing out
        // the cached document; the finally block puts it back for later tests in the process.
        setLoadedMeDoc(null);
        try {
            assertEquals(landing, MeDoc.getMeDocSync().getLandingEvent());
            // and the key-value copy is written again
            assertEquals(landing, meStore.get(MeDoc.DOCUMENT_ID, MeDoc.class).getLandingEvent());
        } finally {
            setLoadedMeDoc(me);
        }
    }

    @Test
    public void keysOfOneStoreStayApartFromAnother() throws Exception {
        Foundation.startApp();
        KeyValueDb first = new KeyValueDb("ev-" + UUID.randomUUID());
        KeyValueDb second = new KeyValueDb("ev-" + UUID.randomUUID());
        // Both stores use the key "filter" with different values.
        first.put("filter", "x");
        second.put("filter", "y");
        second.put("sort", "z");
        assertEquals("x", first.get("filter"));

        first.remove("filter");
        assertMissing(first, "filter");
        assertEquals("y", second.get("filter"));

        // deleteAll empties only this store, removing both of its keys.
        second.deleteAll();
        assertMissing(second, "filter");
        assertMissing(second, "sort");
    }

    /**
     * A missing key makes get throw KeyValueDbException rather than return null, and that
     * exception is what counts as missing here.
     */
    private static void assertMissing(KeyValueDb store, String key) {
        try {
            store.get(key);
            fail(key + " is still stored");
        } catch (KeyValueDb.KeyValueDbException expected) {
        }
    }

    /**
     * Any failure, such as a document not yet written, yields null, so the wait keeps polling.
     */
    private static Object localDatabaseLanding() {
        try {
            return MeDoc.getCblPrireRoDb().get(Map.class, MeDoc.DOCUMENT_ID).get("landing_event");
        } catch (Exception e) {
            return null;
        }
    }

    /** The document loaded in this process (MeDoc.get() and getMeDocSync() hand out the same one). */
    private static void setLoadedMeDoc(MeDoc meDoc) throws Exception {
        Field instance = MeDoc.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, meDoc);
    }
}
