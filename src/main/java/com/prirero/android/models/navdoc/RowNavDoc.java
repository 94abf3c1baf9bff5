package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.prirero.android.helpers.CouchTyper;

/**
 * A nav doc shown as one row (or one row per data-source item) inside another screen, such as the
 * menu (SpotMan) or an enum nav. It may fix the row height ("row_height", in dp) and be marked as
 * shown in the bottom navigation bar (then the menu leaves it out). Its navtype names a kind of
 * row (row_nav, syncrow_nav, ...), so no subtype is chosen from it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class RowNavDoc extends RenderableNavDoc {
    private static final long serialVersionUID = 1416564938417565380L;

    @JsonProperty("row_height")
    private Object rowHeight;

    @JsonProperty("in_nav_bar")
    private boolean inNavBar;

    /**
     * The row height in dp, or 0 when not given.
     */
    public int getRowHeight() {
        return CouchTyper.toInt(rowHeight, 0);
    }

    /**
     * True when the row is marked as part of the bottom navigation bar, or was given a bottom bar
     * position.
     */
    public boolean isInNavBar() {
        return inNavBar || getBottomNavIndex() >= 0;
    }
}
