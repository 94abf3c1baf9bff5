/*
 * Maps a stored text-alignment string to an Android Gravity constant and back. fromDbStrig
 * compares the input with each constant's dbString using exact, case-sensitive equals, so null,
 * unknown or differently cased strings all give UNDEFINED with NO_GRAVITY.
 */
package com.prirero.android.models.enums;

import android.view.Gravity;

public enum TextGravity {
    LEFT("left", Gravity.LEFT),
    CENTER("center", Gravity.CENTER),
    RIGHT("right", Gravity.RIGHT),
    UNDEFINED("", Gravity.NO_GRAVITY);

    final String dbString;
    final int gravity;

    TextGravity(String dbString, int gravity) {
        this.dbString = dbString;
        this.gravity = gravity;
    }

    public String getDbString() {
        return dbString;
    }

    public int getGravity() {
        return gravity;
    }

    public static TextGravity fromDbStrig(String dbString) {
        for (TextGravity gravity: values()) {
            if(gravity.getDbString().equals(dbString)) return gravity;
        }

        return UNDEFINED;
    }
}
