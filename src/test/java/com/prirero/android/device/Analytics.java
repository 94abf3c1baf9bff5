package com.prirero.android.device;

import com.google.firebase.provider.FirebaseInitProvider;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.SettingsDocument;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Shared steps of the analytics tests: the event's analytics settings, a script's track, Mixpanel's queue. */
final class Analytics {
    /** The placeholder Mixpanel token of the sample event's settings. */
    static final String SAMPLE_TOKEN = "sample-mixpanel-token";

    private Analytics() {
    }

    /**
     * What Android does before the app's start and Robolectric leaves out (robolectric#8461): the
     * manifest's FirebaseInitProvider starts Firebase (Mixpanel's push set-up needs it). Mixpanel's
     * endpoints point at the stand-in.
     */
    static void startFirebase() throws Exception {
        android.content.Context app = PrireRoApplication.getInstance();
        com.mixpanel.android.mpmetrics.MPConfig mixpanel = com.mixpanel.android.mpmetrics.MPConfig.getInstance(app);
        String standIn = System.getProperty("prirero.ds.url") + "mixpanel/"; // what Mixpanel sends goes there, never out
        mixpanel.setEventsEndpoint(standIn + "track");
        mixpanel.setPeopleEndpoint(standIn + "engage");
        mixpanel.setGroupsEndpoint(standIn + "groups");
        mixpanel.setDecideEndpoint(standIn + "decide");
        for (android.content.pm.ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            if (info.name.equals(FirebaseInitProvider.class.getName())) {
                org.robolectric.Robolectric.buildContentProvider(FirebaseInitProvider.class).create(info);
            }
        }
    }

    static void useAnalytics(String token, boolean anonymized) {
        Map<String, Object> analytics = new HashMap<>();
        if (token != null) {
            analytics.put("mixpanel_token", token);
        }
        analytics.put("anonymized", anonymized);
        Map<String, Object> settings = new HashMap<>();
        settings.put("_id", "settings");
        settings.put("analytics", analytics);
        PrireRoApplication.getInstance().getActiveEvent().setSettingsDocument(SettingsDocument.newInstance(settings));
    }

    /** ctx.event.track from an app script, as an event's scripts call it. */
    static Object track(String name) throws Throwable {
        DeviceApp.loadScripts();
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        return AsExecutor.getInstance().runScriptSynchronously(AppScripts.INSTANCE.getJsSourceCode("device/track"), params, "device/track", 20);
    }

    /** The event of that name in Mixpanel's own queue (its "mixpanel" database) for the token, or null. */
    static JSONObject queued(String token, String name) {
        java.io.File file = PrireRoApplication.getInstance().getDatabasePath("mixpanel");
        if (!file.exists()) {
            return null;
        }
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                file.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor rows = db.rawQuery("SELECT data FROM events WHERE token = ?", new String[] {token})) {
            while (rows.moveToNext()) {
                JSONObject event = new JSONObject(rows.getString(0));
                if (name.equals(event.getString("event"))) {
                    return event;
                }
            }
            return null;
        } catch (android.database.sqlite.SQLiteException notYetCreated) {
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

}
