package com.prirero.android.media;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.navigation.NavApp;

import java.util.HashMap;
import java.util.Map;

/** The app started on the sample event, its home and scripts loaded, device permissions granted. */
final class MediaApp {

    private MediaApp() {
    }

    @SafeVarargs
    static PrireRoActivity start(Map<String, Object>... extraDocs) throws Exception {
        Application app = PrireRoApplication.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrireRoActivity activity = NavApp.start(extraDocs);
        NavApp.showHome(activity, "nav_home1");
        NavApp.loadEvent();
        return activity;
    }

    /** The value of a private or protected field (the code path a device callback reaches). */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A map from alternating keys and values. */
    static Map<String, Object> doc(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
