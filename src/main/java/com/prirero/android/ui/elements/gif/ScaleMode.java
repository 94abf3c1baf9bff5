/*
 * Maps scale mode strings to ImageView scale types. fromString does an exact, case-sensitive
 * search and falls back to UNDEFINED (FIT_CENTER); for example, "Fill" and null both give
 * UNDEFINED.
 */
package com.prirero.android.ui.elements.gif;

import android.widget.ImageView;

public enum ScaleMode {
    FILL("fill", ImageView.ScaleType.FIT_XY),
    ASPECT_FIT("aspect_fit", ImageView.ScaleType.FIT_CENTER),
    ASPECT_FILL("aspect_fill", ImageView.ScaleType.CENTER_CROP),
    CENTER("center", ImageView.ScaleType.CENTER_INSIDE),
    /**
     * Because its value is "", fromString("") also resolves here.
     */
    UNDEFINED("", ImageView.ScaleType.FIT_CENTER);

    final String value;
    final ImageView.ScaleType imageViewScaleType;

    ScaleMode(final String value, final ImageView.ScaleType imageViewScaleType) {
        this.value = value;
        this.imageViewScaleType = imageViewScaleType;
    }

    public String value() {
        return value;
    }

    public ImageView.ScaleType getImageViewScaleType() {
        return imageViewScaleType;
    }

    public static ScaleMode fromString(final String value) {
        for (ScaleMode scaleMode : values()) {
            if (scaleMode.value().equals(value)) {
                return scaleMode;
            }
        }
        return UNDEFINED;
    }
}
