/*
 * Exposes the active event's settings document to app scripts, with "change" listeners. getParam
 * and getParamList resolve a single key, a dotted path or a list of keys by walking nested maps.
 * Any map found at the end is wrapped as AsSubSettings through the JsEngine adapter, so scripts
 * get a navigable object rather than a raw map. Listeners are registered with the shared
 * JsChangeTracker under the fixed document id "settings".
 */
package com.prirero.android.appscripts.core.context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Verify;
import com.prirero.android.appscripts.core.JsEngine;
import com.prirero.android.appscripts.core.JsObjectAdapter;
import com.prirero.android.appscripts.core.changetracker.JsChangeTracker;
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * AppScript controller for internal settings API.
 */
public class AsSettings extends JsAwareObject {

    private static final long serialVersionUID = -2404619263878694432L;

    public static JsChangeTracker getJsDocChangeTracker() {
        return JsChangeTracker.getInstance();
    }

    @SuppressWarnings("WeakerAccess") // used in js context
    @VisibleForTesting
    public Map<String, Object> getProperties() {
        // Fetched again on every call, so each lookup sees the active event's current settings
        // document.
        return getApp().getActiveEvent().getSettingsDocument().asMap();
    }

    @SuppressWarnings("unused")          // used in rhino
    public Map<String, Object> toObject() {
        return getProperties();
    }

    @SuppressWarnings("unused") // used in rhino
    public Object get(final Object key) {

        // A String key goes to getParam, where dotted paths are allowed. Any other key is cast to
        // a List of keys, so a key that is neither a string nor a list throws ClassCastException.
        if (key instanceof String) {
            return getParam((String) key, getProperties());
        } else {
            return getParamList((List) key, getProperties());
        }
    }

    @SuppressWarnings("unused") // used in rhino
    public String addEventListener(final String event, @NonNull AsFunctionListener listener) {
        final String jsDocId = "settings";
        // Guava's Verify throws VerifyException for any event other than "change", before anything
        // is registered.
        Verify.verify("change".equals(event), "Unsupported event: " + event);
        return getJsDocChangeTracker().addJsListener(jsDocId, listener);
    }

    @SuppressWarnings("unused") // used in rhino
    public void removeEventListener(final String jsListenerId) {
        getJsDocChangeTracker().removeJsListener(jsListenerId);
    }

    @SuppressWarnings("unused") // used in rhino
    public void removeAllEventListeners() {
        String jsDocId = "settings";
        getJsDocChangeTracker().removeAllDocJsListeners(jsDocId);
    }

    public static Object getParam(final String key, final Map<String, Object> properties) {
        if (properties == null) {
            return null;
        }

        final Object param;

        // A key without dots is a direct lookup. A key such as "a.b.c" is split into ["a", "b",
        // "c"] and walked by getParamList.
        if (!key.contains(".")) {
            param = properties.get(key);
        } else {
            List<String> keys = Arrays.asList(key.split("\\."));
            param = getParamList(keys, properties);
        }

        if (param instanceof Map) {
            return createSubSettings((Map) param);
        } else {
            return param;
        }
    }

    public static Object getParamList(final List<String> key, final Map<String, Object> properties) {
        Object object = null;
        Map<String, Object> props = properties;

        for (final String k : key) {

            // A missing or null segment ends the walk with null; for example "a.x" gives null when
            // a has no x.
            if (props.get(k) == null) return null;

            if (props.get(k) instanceof Map) {
                props = (Map<String, Object>) props.get(k);
                object = props;
            } else {
                object = props.get(k);
                // After a non-map value, any further key looks in this empty map and gets null. So
                // "a.b.c" gives null when a.b is 5, while "a.b" gives 5.
                props = Collections.emptyMap();
            }
        }

        if (object instanceof Map) {
            // A map at the end of the path is wrapped so the script can navigate it. An empty key
            // list leaves object null and returns null.
            return createSubSettings((Map) object);
        } else {
            return object;
        }
    }

    @NonNull
    @VisibleForTesting
    public static JsObjectAdapter<AsSubSettings> createSubSettings(final Map subProperties) {
        AsSubSettings adapter = new AsSubSettings(subProperties);
        // The adapter is created by the process-wide JsEngine instance.
        return getJsEngineStatic().newJsAdapter(adapter);
    }

    private static JsEngine<?, ?> getJsEngineStatic() {
        return JsEngine.getInstance();
    }

}
