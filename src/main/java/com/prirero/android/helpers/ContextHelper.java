package com.prirero.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/** Finds the activity behind a (possibly wrapped) context. */
public final class ContextHelper {

    private ContextHelper() {
    }

    /**
     * @return the activity the context is or wraps, or null when there is none
     */
    public static Activity searchForActivity(Context context) {
        Context current = context;
        while (current != null) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            if (!(current instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) {
                return null;
            }
            current = base;
        }
        return null;
    }
}
