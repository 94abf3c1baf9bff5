package com.prirero.android.appscripts;



import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.StandIn;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.context.AsActPax;
import com.prirero.android.appscripts.core.context.AsEvent;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.SettingsDocument;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.reporting.reporter.SentryReporter;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.ActivateEventTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app and makes the stand-in's sample event (demo2026) active the way the app does it for an
 * installed event: ActivateEventTask, then the event's `appscripts` doc written to its device database
 * through PrireRoDatabase and read back into AppScripts (as SyncFragment's data initialisation does).
 */
final class ScriptEventHelper {
    static final String EID = "demo2026";

    private ScriptEventHelper() {
    }

    /** The sample event's documents (stubs/server/sample/docs-core.json), by id. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> sampleDoc(String id) throws Exception {
        Map<String, Object> file = new ObjectMapper().readValue(new File("stubs/server/sample/docs-core.json"), Map.class);
        for (Map<String, Object> doc : (List<Map<String, Object>>) file.get("docs")) {
            if (id.equals(doc.get("_id"))) {
                return new HashMap<>(doc);
            }
        }
        throw new AssertionError("no sample doc " + id);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> person(String pid) throws Exception {
        Map<String, Object> dir = new ObjectMapper().readValue(new File("stubs/server/sample/directory.json"), Map.class);
        for (Map<String, Object> p : (List<Map<String, Object>>) dir.get("people")) {
            if (pid.equals(p.get("pid"))) {
                return new HashMap<>(p);
            }
        }
        throw new AssertionError("no person " + pid);
    }

    /** Runs a script of the appscripts doc (by path) through AsExecutor and waits for its result or error. */
    static Object run(String path, Map<String, Object> params) throws Throwable {
        return AsExecutor.getInstance().runScriptSynchronously(AppScripts.INSTANCE.getJsSourceCode(path), params, path, 20);
    }

    /** The events the app-scripts reporter sends (to Sentry), caught before sending. */
    static List<io.sentry.event.Event> captureAppScriptsReports() throws Exception {
        List<io.sentry.event.Event> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.lang.reflect.Field client = SentryReporter.class.getDeclaredField("sentryClient");
        client.setAccessible(true);
        ((io.sentry.SentryClient) client.get(PrireRoApplication.getInstance().getAppScriptsReporter()))
                .addShouldSendEventCallback(e -> {
                    events.add(e);
                    return false;
                });
        return events;
    }

    @SuppressWarnings("unchecked")
    static PrireRoActivity startWithSampleEvent(Map<String, Object> extraScripts) throws Exception {
        if (Boolean.getBoolean("appscripts.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            timber.log.Timber.plant(new timber.log.Timber.DebugTree());
        }
        StandIn.pointAppAtStandIn();
        // The host's part: a device has an ANDROID_ID (the reporters tag their reports with it).
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        PrireRoActivity activity = Robolectric.buildActivity(PrireRoActivity.class).setup().get();
        PrireRoApplication app = PrireRoApplication.getInstance();

        Map<String, Object> config = sampleDoc("config");
        PrireRoEvent event = new PrireRoEvent();
        event.setEventId(EID);
        event.setPersonId("p1");
        String nodeUrl = System.getProperty("prirero.ds.url").replace("/api/v1/", "/node");
        event.setNodeUrl(nodeUrl);
        // The node's auth key for Alex (ABC123456), as the app gets it.
        try (okhttp3.Response auth = PrireRoNode.activateAuth(nodeUrl, EID, Collections.singletonMap("code", "ABC123456"))) {
            event.setServerAuthKey((String) new ObjectMapper().readValue(auth.body().string(), Map.class).get("auth_key"));
        }
        event.setManifest(new ObjectMapper().convertValue(config.get("manifest"), PrireRoEvent.EventManifest.class));
        Throwable[] failure = new Throwable[1];
        new ActivateEventTask() {
            @Override
            protected void onError(Throwable e) {
                failure[0] = e;
            }
        }.execute(event);
        waitFor(() -> failure[0] != null || app.getActiveEvent() == event && event.getDeviceDatabase() != null, 20000);
        if (failure[0] != null) {
            throw new AssertionError("activation failed", failure[0]);
        }

        // What SyncFragment's data loading sets for the activated event.
        AsEvent.eid = event.getEventId();
        AsEvent.pid = event.getPersonId();
        AsActPax.setProperties(person("p1"));
        AsActPax.addProperty("auth_key", event.getServerAuthKey());
        PrireRoDatabase db = event.getDeviceDatabase();
        for (String id : new String[] {"settings", "_design/sample", "session-keynote", "session-workshop", "session-panel"}) {
            db.create(sampleDoc(id));
        }
        event.setSettingsDocument(SettingsDocument.newInstance(db.get(Map.class, "settings")));
        Map<String, Object> scripts = sampleDoc("appscripts");
        if (extraScripts != null) {
            scripts.putAll(extraScripts);
        }
        db.create(scripts);
        AppScripts.INSTANCE.setSources(db.get(Map.class, "appscripts"));
        return activity;
    }

    /**
     * Starts the app on the sample event through NavApp (the event set active with the sample docs,
     * plus extra docs such as a nav doc), then loads the event's appscripts doc, with the extra
     * scripts added, as SyncFragment loads it. Unlike startWithSampleEvent, it can run more than once
     * in one test class.
     */
    @SuppressWarnings("unchecked")
    static PrireRoActivity startOnNavApp(Map<String, Object> extraScripts, Map<String, Object>... extraDocs) throws Exception {
        PrireRoActivity activity = com.prirero.android.navigation.NavApp.start(extraDocs);
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        AsEvent.eid = event.getEventId();
        AsEvent.pid = event.getPersonId();
        AsActPax.setProperties(person("p1"));
        PrireRoDatabase db = event.getDeviceDatabase();
        event.setSettingsDocument(SettingsDocument.newInstance(db.get(Map.class, "settings")));
        Map<String, Object> scripts = db.get(Map.class, "appscripts");
        scripts.putAll(extraScripts);
        db.update(scripts);
        AppScripts.INSTANCE.setSources(db.get(Map.class, "appscripts"));
        return activity;
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        if (NavApp.poll(millis, condition::getAsBoolean) == null) {
            throw new AssertionError("timed out");
        }
    }
}
