package com.prirero.android.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.api.exceptions.DatabaseOperationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The local document database: Couchbase Lite behind the device server, and its in-process cblite:// routes. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    /**
     * A random name gives each test an empty database; the assert requires the device server to be
     * local.
     */
    private static PrireRoDatabase openNewDatabase() throws Exception {
        Foundation.startApp();
        PrireRoServer deviceServer = PrireRoApplication.getInstance().getDeviceServer();
        assertTrue(deviceServer.isLocal());
        return deviceServer.openDatabase("dbdev-test-" + UUID.randomUUID(), true);
    }

    @Test
    public void documentSavedAndReadBackThroughTheDeviceServer() throws Exception {
        PrireRoDatabase db = openNewDatabase();
        Map<String, Object> doc = new HashMap<>();
        doc.put("_id", "session-1");
        doc.put("title", "Opening");
        Map<String, Object> created = db.create(doc);
        // Revisions have the form generation-suffix, so the first save starts with "1-".
        String rev1 = (String) created.get("_rev");
        assertTrue(rev1.startsWith("1-"));

        Map<String, Object> read = db.get(Map.class, "session-1");
        assertEquals("Opening", read.get("title"));
        read.put("title", "Keynote");
        // The update carries the _rev just read, and the new revision moves to generation 2.
        String rev2 = (String) db.update(read).get("_rev");
        assertTrue(rev2.startsWith("2-"));

        // The same document through the in-process router (cblite://), as the screens read it.
        Map<?, ?> routed = (Map<?, ?>) db.getObject(db.getUrlBuilder().pathSegment("session-1"), "GET", null, null);
        assertEquals("Keynote", routed.get("title"));
        assertEquals(rev2, routed.get("_rev"));
    }

    @Test
    public void missingDocumentAndStaleRevisionAreRefused() throws Exception {
        PrireRoDatabase db = openNewDatabase();
        try {
            // The typed call reports a missing document with DatabaseOperationException, while the
            // route below answers 404 through HttpException.
            db.get(Map.class, "nothing-here");
            fail("a missing document was read");
        } catch (DatabaseOperationException expected) {
        }
        try {
            db.getObject(db.getUrlBuilder().pathSegment("nothing-here"), "GET", null, null);
            fail("the router answered a missing document");
        } catch (UrlLoader.HttpException e) {
            assertEquals(404, e.getStatusCode());
        }

        Map<String, Object> doc = new HashMap<>();
        doc.put("_id", "note");
        doc.put("text", "first");
        // The copy holds the _id and first revision from create; the second map saves on that
        // revision, leaving the first one stale.
        Map<String, Object> first = new HashMap<>(db.create(doc));
        Map<String, Object> second = new HashMap<>(first);
        second.put("text", "second");
        db.update(second);
        first.put("text", "stale");
        try {
            db.update(first);
            fail("an update on a stale revision was saved");
        } catch (DatabaseOperationException expected) {
        }
        // The refused write left the stored text at "second".
        assertEquals("second", db.get(Map.class, "note").get("text"));
    }

    @Test
    public void bulkDocsAllDocsViewsAndAttachmentsThroughTheRouter() throws Exception {
        PrireRoDatabase db = openNewDatabase();
        // Four documents: two persons, one session, and a design document whose "persons" view
        // emits lname for person documents only.
        String bulk = "{\"docs\":[{\"_id\":\"p1\",\"fp_type\":\"person\",\"lname\":\"Young\"},"
                + "{\"_id\":\"p2\",\"fp_type\":\"person\",\"lname\":\"Adams\"},{\"_id\":\"s1\",\"fp_type\":\"session\"},"
                + "{\"_id\":\"_design/sample\",\"language\":\"javascript\",\"views\":{\"persons\":{\"map\":"
                + "\"function (doc) { if (doc.fp_type === 'person') { emit(doc.lname, null); } }\"}}}]}";
        Map<String, String> json = ImmutableMap.of("Content-Type", "application/json");
        // A JSON body POSTed to _bulk_docs; the answer lists one entry for each saved document,
        // four here.
        List<?> saved = (List<?>) db.getObject(db.getUrlBuilder().pathSegment("_bulk_docs"), "POST",
                new ByteArrayInputStream(bulk.getBytes(StandardCharsets.UTF_8)), json);
        assertEquals(4, saved.size());

        Map<?, ?> all = (Map<?, ?>) db.getObject(db.getUrlBuilder().pathSegment("_all_docs"), "GET", null, null);
        // The design document is listed too, so there are four rows.
        assertEquals(4, ((List<?>) all.get("rows")).size());

        // The event's screens query the JavaScript views of its design documents.
        Map<?, ?> view = (Map<?, ?>) db.getObject(
                db.getUrlBuilder().pathSegments("_design", "sample", "_view", "persons"), "GET", null, null);
        // Only the two persons are emitted, sorted by key, so "Adams" (p2) comes before "Young".
        List<?> rows = (List<?>) view.get("rows");
        assertEquals(2, rows.size());
        assertEquals("Adams", ((Map<?, ?>) rows.get(0)).get("key"));
        assertEquals("p2", ((Map<?, ?>) rows.get(0)).get("id"));

        String rev = (String) db.get(Map.class, "s1").get("_rev");
        // Adding an attachment needs the document's current revision, and saving it creates a new
        // one, as the last assert checks.
        db.addAttachment("s1", "slides.txt", rev, "text/plain",
                new ByteArrayInputStream("slide one".getBytes(StandardCharsets.UTF_8)));
        // The attachment is read back as a stream on the route path made of the document id and
        // the attachment name.
        try (InputStream in = db.getStream(db.getUrlBuilder().pathSegments("s1", "slides.txt"), "GET", null, null)) {
            assertEquals("slide one", new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        }
        assertNotEquals(rev, db.get(Map.class, "s1").get("_rev"));
    }
}
