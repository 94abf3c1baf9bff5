package com.prirero.android.helpers;

/** Number helpers. */
public final class NumberUtils {

    private NumberUtils() {
    }

    /** Negative, zero or positive as x is less than, equal to or greater than y. */
    public static int compare(int x, int y) {
        return Integer.compare(x, y);
    }
}
