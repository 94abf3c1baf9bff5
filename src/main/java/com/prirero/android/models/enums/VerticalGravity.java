/*
 * Maps a stored vertical-position string ("top", "center" or "bottom") to a RelativeLayout
 * alignment rule. fromDbStrig returns the constant whose dbString equals the input exactly, and
 * UNDEFINED otherwise.
 */
package com.prirero.android.models.enums;

public enum VerticalGravity {
    LEFT("top", android.widget.RelativeLayout.ALIGN_PARENT_TOP),
    CENTER("center", android.widget.RelativeLayout.CENTER_VERTICAL),
    RIGHT("bottom", android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM),
    /**
     * Null and unmatched strings resolve here, so they align to the parent's bottom, the same as
     * RIGHT.
     */
    UNDEFINED("", android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);

    final String dbString;
    final int alignmentRule;

    VerticalGravity(String dbString, int gravity) {
        this.dbString = dbString;
        this.alignmentRule = gravity;
    }

    public String getDbString() {
        return dbString;
    }

    public int getAlignmentRule() {
        return alignmentRule;
    }

    public static VerticalGravity fromDbStrig(String dbString) {
        for (VerticalGravity gravity: values()) {
            if(gravity.getDbString().equals(dbString)) return gravity;
        }

        return UNDEFINED;
    }
}
