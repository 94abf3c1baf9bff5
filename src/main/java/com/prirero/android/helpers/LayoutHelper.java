package com.prirero.android.helpers;

import android.view.ViewGroup;

/** Small layout-parameter changes. */
public final class LayoutHelper {

    private LayoutHelper() {
    }

    /** Makes the view as tall as its parent, keeping its other layout parameters. */
    public static void matchParentHeight(ViewGroup view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        view.setLayoutParams(params);
    }
}
