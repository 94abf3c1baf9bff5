package com.prirero.android.blocks;

import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.models.AppScripts;

import java.util.Map;
import java.util.function.Predicate;

/** Small helpers shared by the blocks tests. */
final class BlocksApp {
    private BlocksApp() {
    }

    /** Adds a script "blocks/NAME" to the active event's appscripts doc and loads it, as SyncFragment does. */
    static PrireRoDatabase withScript(String name, String source) throws Exception {
        return com.prirero.android.navigation.NavApp.withScript("blocks", name, source);
    }

    /** The first view of the type under root that matches. */
    static <T extends View> T first(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs a script of the appscripts doc, as a row or button target does. */
    static Object runScript(String path) throws Throwable {
        return com.prirero.android.appscripts.core.AsExecutor.getInstance().runScriptSynchronously(AppScripts.INSTANCE.getJsSourceCode(path), null, path, 20);
    }

    /** Sends an in-app notice with its data, as AsEvent.sendInAppNotification does. */
    static void notice(String name, String json) throws Exception {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(PrireRoApplication.getInstance())
                .sendBroadcast(new com.prirero.android.appreload.intents.InAppNotificationIntent(name, new java.util.HashMap<>(com.prirero.android.navigation.NavApp.doc(json))));
    }

    /** The block titles shown under root (views with id block_title), in order. */
    static java.util.List<String> shownTitles(View root) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collectTitles(root, out);
        return out;
    }

    private static void collectTitles(View v, java.util.List<String> out) {
        if (v.getId() == com.prirero.android.R.id.block_title && v instanceof android.widget.TextView && v.isShown()) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTitles(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The first document of the active event's database with that fp_type and field value, or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> findDoc(String fpType, String field, Object value) {
        try {
            com.couchbase.lite.Query query = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().getDatabase().createAllDocumentsQuery();
            for (java.util.Iterator<com.couchbase.lite.QueryRow> it = query.run(); it.hasNext(); ) {
                Map<String, Object> doc = it.next().getDocument().getProperties();
                if (doc != null && fpType.equals(doc.get("fp_type")) && value.equals(doc.get(field))) {
                    return doc;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A sample doc of the stand-in (docs-navs.json / docs-core.json). */
    static Map<String, Object> sampleNav(String id) throws Exception {
        for (Map<String, Object> d : com.prirero.android.navigation.NavApp.sampleDocs()) {
            if (id.equals(d.get("_id"))) {
                return d;
            }
        }
        throw new AssertionError("no sample doc " + id);
    }

    /** The node's URL on the stand-in. */
    static String nodeUrl() {
        return System.getProperty("prirero.ds.url").replace("/api/v1/", "/node");
    }
}
