/*
 * Maps each row kind a nav doc can name to a layout resource, an inflater class and a row info
 * calculator class. A type string is resolved with fromString, and the chosen constant builds a
 * fresh inflater or calculator. It then passes the nav doc and itself to the new object's init. No
 * state is shared between calls.
 */
package com.prirero.android.models.navdoc;

import com.prirero.android.R;
import com.prirero.android.ui.inflaters.BannerRowInflater;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.inflaters.EmptyRowInflater;
import com.prirero.android.ui.inflaters.MessageRowInflater;
import com.prirero.android.ui.inflaters.MessageRowInfoCalculator;
import com.prirero.android.ui.inflaters.PersonRowInflater;
import com.prirero.android.ui.inflaters.PersonRowInfoCalculator;
import com.prirero.android.ui.inflaters.RowInflater;
import com.prirero.android.ui.inflaters.Session2RowInflater;
import com.prirero.android.ui.inflaters.Session2RowInfoCalculator;
import com.prirero.android.ui.inflaters.SessionRowInflater;
import com.prirero.android.ui.inflaters.SessionRowInfoCalculator;
import com.prirero.android.ui.inflaters.SpotmanProfileRowInflater;
import com.prirero.android.ui.inflaters.SyncRowInflater;
import com.prirero.android.ui.inflaters.datacalculator.BaseRowInfoCalculator;
import com.prirero.android.ui.inflaters.datacalculator.RowInfoCalculator;

/**
 * The kinds of rows a renderable nav doc shows: the row type (its name in nav docs and in the
 * theme's row sections), its layout, the inflater that binds it and the calculator that turns raw
 * row data into row infos.
 */
public enum RowRenderType {
    /**
     * EmptyRow and SyncRow reuse the plain row layout, and ProfileRow and ProfileNewRow share one
     * layout and one inflater.
     */
    Row("row_nav", R.layout.row_nav),
    FullImageRow("fullimagerow_nav", R.layout.row_nav_full_image),
    BannerRow("bannerrow_nav", R.layout.row_nav_banner),
    EmptyRow("emptyrow_nav", R.layout.row_nav),
    ProfileRow("profilerow_nav", R.layout.row_nav_spotman_profile),
    ProfileNewRow("profile_new_row_nav", R.layout.row_nav_spotman_profile),
    SyncRow("syncrow_nav", R.layout.row_nav),
    MessageRow("messagerow_nav", R.layout.row_nav_message),
    PersonRow("personrow_nav", R.layout.row_nav_person),
    SessionRow("sessionrow_nav", R.layout.row_nav_session),
    RegularSession2Row("session2row_nav", R.layout.row_nav_session2),
    MasterSession2Row("mastersession2row_nav", R.layout.row_nav_session2),
    TrackSession2Row("tracksession2row_nav", R.layout.row_nav_session2);

    /**
     * The name used in nav docs, which fromString compares case-insensitively.
     */
    private final String rowType;
    private final int resourceId;

    RowRenderType(String rowType, int resourceId) {
        this.rowType = rowType;
        this.resourceId = resourceId;
    }

    public String getRowType() {
        return rowType;
    }

    public int getResourceId() {
        return resourceId;
    }

    /**
     * Matches the row type ignoring case (a trailing "_nav" may be left out). Null or unknown
     * types give Row.
     */
    public static RowRenderType fromString(String type) {
        // Three forms are tried for each constant: the exact row type, the input with "_nav"
        // appended, and the constant's own name. For example "ProfileNewRow" fails the first two
        // against "profile_new_row_nav" and matches only by name, while "session2row" matches
        // RegularSession2Row through the appended suffix.
        if (type != null) {
            for (RowRenderType renderType : values()) {
                if (renderType.rowType.equalsIgnoreCase(type)
                        || renderType.rowType.equalsIgnoreCase(type + "_nav")
                        || renderType.name().equalsIgnoreCase(type)) {
                    return renderType;
                }
            }
        }
        // Also reached when nothing matches, so a misspelled type renders as a plain row.
        return Row;
    }

    /**
     * A new inflater for rows of this type, initialised with the nav doc.
     */
    public BaseRowInflater createInflater(RenderableNavDoc navDoc) {
        BaseRowInflater inflater;
        // FullImageRow, and any constant without its own case, gets the plain RowInflater; the
        // constant passed to init is all that tells it apart from Row.
        switch (this) {
            case BannerRow:
                inflater = new BannerRowInflater();
                break;
            case EmptyRow:
                inflater = new EmptyRowInflater();
                break;
            case ProfileRow:
            case ProfileNewRow:
                inflater = new SpotmanProfileRowInflater();
                break;
            case SyncRow:
                inflater = new SyncRowInflater();
                break;
            case MessageRow:
                inflater = new MessageRowInflater();
                break;
            case PersonRow:
                inflater = new PersonRowInflater();
                break;
            case SessionRow:
                inflater = new SessionRowInflater();
                break;
            case RegularSession2Row:
            case MasterSession2Row:
            case TrackSession2Row:
                inflater = new Session2RowInflater();
                break;
            case Row:
            case FullImageRow:
            default:
                inflater = new RowInflater();
        }
        // init runs before the inflater is returned, so callers receive one already bound to this
        // nav doc and render type.
        inflater.init(navDoc, this);
        return inflater;
    }

    /**
     * A new row info calculator for rows of this type, initialised with the nav doc.
     */
    @SuppressWarnings("unchecked")
    public <I extends com.prirero.android.ui.inflaters.rowinfo.RowInfo> RowInfoCalculator<I> getRowInfoCalculator(RenderableNavDoc navDoc) {
        RowInfoCalculator calculator;
        switch (this) {
            case MessageRow:
                calculator = new MessageRowInfoCalculator();
                break;
            case PersonRow:
                calculator = new PersonRowInfoCalculator();
                break;
            case SessionRow:
                calculator = new SessionRowInfoCalculator();
                break;
            case RegularSession2Row:
            case MasterSession2Row:
            case TrackSession2Row:
                calculator = new Session2RowInfoCalculator();
                break;
            // Covers Row, FullImageRow, BannerRow, EmptyRow, SyncRow and both profile rows.
            default:
                calculator = new BaseRowInfoCalculator();
        }
        calculator.init(navDoc, this);
        return (RowInfoCalculator<I>) calculator;
    }
}
