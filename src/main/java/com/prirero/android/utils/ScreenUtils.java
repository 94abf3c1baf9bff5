package com.prirero.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Screen unit conversions. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Density-independent pixels to pixels, rounded. A null context uses the system metrics.
     */
    public static int pxFromDp(Context context, int dp) {
        DisplayMetrics metrics = context != null ? context.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }
}
