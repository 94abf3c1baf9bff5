/*
 * Holds the activated person's data for scripts in one static property map and lets scripts
 * subscribe to "change" notifications for that person. Because the map is static, every instance
 * reads and writes the same data: setProperties swaps the whole map, and the add methods change it
 * in place. The listener methods look up the current person id from DocsId on each call and hand
 * off to the shared JsChangeTracker.
 */
package com.prirero.android.appscripts.core.context;

import androidx.annotation.NonNull;

import com.google.common.base.Verify;
import com.prirero.android.appscripts.core.changetracker.JsChangeTracker;
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.prirero.android.metadata.DocsId;

import java.util.HashMap;
import java.util.Map;

/*
Interface to AppScripts context ActPax
ActPax is a class managed by the AppScripts API, allowing user to retrieve the
 people data associated with the event activated by the user.
 */
public class AsActPax extends JsAwareObject {
    private static final long serialVersionUID = -4369321193544088110L;
    /**
     * Shared across all instances; after setProperties replaces it, any map that toObject handed
     * out earlier still points at the old one.
     */
    public static Map<String, Object> properties = new HashMap<>();

    private static JsChangeTracker jsDocChangeTracker = JsChangeTracker.getInstance();

    public static void setProperties(Map<String, Object> properties) {
        AsActPax.properties = properties;
    }

    public static void addProperty(String key, Object value) {
        AsActPax.properties.put(key, value);
    }

    public static void addActivatedPersonExtensionProperty(String key, Object value) {
        // Extension values sit in a nested map under "_ext"; when none is there, a new map is
        // stored first so the put below lands inside properties.
        Map<String, Object> extension = CouchTyper.toNullableMap(properties.get("_ext"));
        if (extension == null) {
            extension = new HashMap<>();
            properties.put("_ext", extension);
        }
        extension.put(key, value);
    }

    public Map<String, Object> toObject() {
        return properties;
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public String addEventListener(String event, @NonNull AsFunctionListener callback) {
        // Only "change" is accepted; any other name throws Guava's VerifyException.
        Verify.verify("change".equals(event), "Unsupported event: " + event);

        String pid = DocsId.getPerson();

        Verify.verifyNotNull(pid, "No Active Person for now");

        // The returned id is the handle that removeEventListener takes.
        return jsDocChangeTracker.addJsListener(pid, callback);
    }

    public void removeEventListener(String listenerId) {
        jsDocChangeTracker.removeJsListener(listenerId);
    }

    public void removeAllEventListeners() {
        String pid = DocsId.getPerson();

        Verify.verifyNotNull(pid, "No Active Person for now");

        jsDocChangeTracker.removeAllDocJsListeners(pid);
    }
}
