package com.prirero.android.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.appscripts.core.context.AsEvent;
import com.prirero.android.models.AppScripts;
import com.prirero.android.navigation.NavApp;

import com.couchbase.lite.QueryRow;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.StandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared steps of this folder's tests: the event's scripts, the posted notifications, a tap. */
final class DeviceApp {
    static final String EID = "demo2026";

    private DeviceApp() {
    }

    /**
     * The event's app scripts as SyncFragment loads them, plus "device/mark": it writes the doc
     * {@code mark-<params.name>} to the event database (what the tests look for as a script's effect);
     * "device/track" tracks the analytics event params.name; "device/advertise" starts a virtual beacon
     * on UUID_TEXT that marks {@code mark-advertising} when it advertises.
     */
    static void loadScripts() throws Exception {
        AsEvent.eid = EID;
        AsEvent.pid = "p1";
        Map<String, Object> device = new HashMap<>();
        device.put("mark", "function (ctx, params, callback) {"
                + " ctx.event.db.insert({_id: 'mark-' + params.name}, function (err) { callback(err, true); }); }");
        device.put("track", "function (ctx, params, callback) {"
                + " callback(null, ctx.event.track(params.name, {section: 'agenda'})); }");
        device.put("advertise", "function (ctx, params, callback) {"
                + " var beacon = ctx.device.ibeacons.createVirtualBeacon({identifier: 'virtual-beacon', uuid: '" + BeaconsJobsTest.UUID_TEXT + "', useBTLE: false});"
                + " beacon.addEventListener('start', function () { ctx.event.db.insert({_id: 'mark-advertising'}, function () {}); });"
                + " beacon.start(); callback(null, true); }");
        Map<String, Object> doc = new HashMap<>();
        doc.put("device", device);
        AppScripts.INSTANCE.setSources(doc);
    }

    /**
     * As NavApp.start (the app from its launcher, the sample event active), but hands back the
     * activity's controller, so a test can send the app to the background and back.
     */
    @SafeVarargs
    static ActivityController<PrireRoActivity> startControlled(Map<String, Object>... extraDocs) throws Exception {
        android.provider.Settings.Secure.putString(PrireRoApplication.getInstance().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        StandIn.pointAppAtStandIn();
        ActivityController<PrireRoActivity> controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        NavApp.idle();
        NavApp.activateSampleEvent(extraDocs);
        return controller;
    }

    /** A local notification as the config's data source lists it; its URL runs device/mark with the name. */
    static Map<String, Object> notice(String id, String title, long notifyDate, String markName) {
        Map<String, Object> n = new HashMap<>();
        n.put("_id", id);
        n.put("title", title);
        n.put("subtitle", title + " (subtitle)");
        n.put("notify_date", notifyDate);
        n.put("eid", EID);
        n.put("pid", "p1");
        n.put("urls", java.util.Collections.singletonList(
                "prirero://runscript?{\"path\":\"device/mark\",\"params\":{\"name\":\"" + markName + "\"}}"));
        return n;
    }

    /** A doc holding local notifications under the local_notification key (the config's data source reads it). */
    @SafeVarargs
    static Map<String, Object> noticesDoc(String id, Map<String, Object>... notices) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("_id", id);
        doc.put("fp_type", "local_notifications");
        doc.put("local_notification", java.util.Arrays.asList(notices));
        return doc;
    }

    /**
     * The sample config with local notifications read from the doc, made the event's config, and its
     * notifications scheduled as the ServiceManager does for SyncFragment.
     */
    static com.prirero.android.models.ConfigDocument loadConfig(String noticesDocId, boolean enabled) throws Exception {
        return loadConfig(noticesDocId, enabled, com.prirero.android.notification.NotificationDispatcher.getInstance());
    }

    /** As above, the notifications scheduled by the given dispatcher. */
    @SuppressWarnings("unchecked")
    static com.prirero.android.models.ConfigDocument loadConfig(String noticesDocId, boolean enabled,
            com.prirero.android.notification.NotificationDispatcher dispatcher) throws Exception {
        Map<String, Object> config = null;
        for (Map<String, Object> doc : NavApp.sampleDocs()) {
            if ("config".equals(doc.get("_id"))) {
                config = doc;
            }
        }
        Map<String, Object> ds = new HashMap<>();
        ds.put("type", "couch");
        ds.put("source", java.util.Collections.singletonMap("doc_id", noticesDocId));
        Map<String, Object> local = new HashMap<>();
        local.put("enabled", enabled);
        local.put("ds", ds);
        config.put("local_notifications", local);
        com.prirero.android.models.ConfigDocument configDoc = com.prirero.android.utils.ObjectMapperFactory.getObjectMapper()
                .convertValue(config, com.prirero.android.models.ConfigDocument.class);
        PrireRoApplication.getInstance().getActiveEvent().setConfigDoc(configDoc);
        // What ServiceManager.loadConfigDocument does with an enabled config (SyncFragment hands it the
        // event's config). Called here directly: the ServiceManager singleton keeps the Application of
        // the first test in this sandbox, whose AlarmManager a later test would not see.
        if (configDoc.isLocalNotificationsEnabled()) {
            dispatcher.reloadLocalNotifications(PrireRoApplication.getInstance(), configDoc);
        }
        return configDoc;
    }

    /** The docs of the active event's device database with the given fp_type. */
    static List<Map<String, Object>> docsOfType(String fpType) throws Exception {
        List<Map<String, Object>> out = new ArrayList<>();
        com.couchbase.lite.Database db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().getDatabase();
        for (java.util.Iterator<QueryRow> it = db.createAllDocumentsQuery().run(); it.hasNext(); ) {
            Map<String, Object> props = it.next().getDocument().getProperties();
            if (props != null && fpType.equals(props.get("fp_type"))) {
                out.add(props);
            }
        }
        return out;
    }

    /** Waits for the doc {@code mark-<name>} that device/mark writes. */
    static Map<?, ?> awaitMark(String name) {
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
        return NavApp.await("doc mark-" + name, () -> {
            try {
                return db.get(Map.class, "mark-" + name);
            } catch (Exception notYet) {
                return null;
            }
        });
    }

    static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) PrireRoApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    static Notification postedTitled(String title) {
        for (Notification n : posted()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    /** The intent a tap on the notification starts. */
    static Intent tapIntent(Notification notification) {
        PendingIntent content = notification.contentIntent;
        return shadowOf(content).getSavedIntent();
    }
}
