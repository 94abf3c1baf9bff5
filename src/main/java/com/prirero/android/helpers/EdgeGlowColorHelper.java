/*
 * Tints the overscroll glow of scroll views, list views and view pagers. From Android 10 (Q) on,
 * scroll and list views use the framework's setEdgeEffectColor; older versions, and every
 * ViewPager, go through tintEdgeEffects, which reads the named private EdgeEffect fields by
 * reflection and recolors each one. A field that is missing, inaccessible or throws is logged at
 * verbose level and skipped, so the remaining fields are still tinted.
 */
package com.prirero.android.helpers;

import android.os.Build;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * Tints the glow shown when a scrolling view is pulled past its end.
 */
public final class EdgeGlowColorHelper {

    private EdgeGlowColorHelper() {
    }

    public static void setEdgeGlowColor(ScrollView scrollView, int color) {
        // A null view is a no-op.
        if (scrollView == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scrollView.setEdgeEffectColor(color);
        } else {
            tintEdgeEffects(ScrollView.class, scrollView, color, "mEdgeGlowTop", "mEdgeGlowBottom");
        }
    }

    public static void setEdgeGlowColor(AbsListView listView, int color) {
        if (listView == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listView.setEdgeEffectColor(color);
        } else {
            tintEdgeEffects(AbsListView.class, listView, color, "mEdgeGlowTop", "mEdgeGlowBottom");
        }
    }

    public static void setEdgeGlowColor(ViewPager viewPager, int color) {
        if (viewPager == null) return;
        tintEdgeEffects(ViewPager.class, viewPager, color, "mLeftEdge", "mRightEdge");
    }

    /** Sets the color of the view's EdgeEffect fields (private, hence reflection). */
    private static void tintEdgeEffects(Class<?> owner, Object view, int color, String... fieldNames) {
        for (String fieldName : fieldNames) {
            try {
                // Looked up on the declaring class, not the view's runtime class, because
                // getDeclaredField does not search superclasses and the view may be a subclass.
                Field field = owner.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object effect = field.get(view);
                // The field can be null before the view creates its effects; instanceof skips that
                // case.
                if (effect instanceof EdgeEffect) {
                    ((EdgeEffect) effect).setColor(color);
                }
            } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
                Timber.v("Unable to tint %s.%s: %s", owner.getSimpleName(), fieldName, e.getMessage());
            }
        }
    }
}
