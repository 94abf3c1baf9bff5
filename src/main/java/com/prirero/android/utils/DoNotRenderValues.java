package com.prirero.android.utils;

/**
 * The sentinel that tells MustacheHelper to return a template's text unrendered.
 */
public final class DoNotRenderValues extends RenderValues {

    private static final long serialVersionUID = 1L;

    public static final DoNotRenderValues instance = new DoNotRenderValues();

    private DoNotRenderValues() {
        clear();
    }
}
