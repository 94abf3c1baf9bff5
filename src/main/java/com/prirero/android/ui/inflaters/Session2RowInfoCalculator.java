/*
 * Extends the base session row calculation with the fields Session2RowInflater binds. Each key is
 * rendered from the raw values as text, and the end-date flag is then converted to a Boolean
 * through CouchTyper.
 */
package com.prirero.android.ui.inflaters;

import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.ui.inflaters.rowinfo.Session2RowInfo;
import com.prirero.android.utils.RenderValues;

public class Session2RowInfoCalculator extends BaseSessionRowInfoCalculator<Session2RowInfo> {

    /**
     * Logs under the inflater's simple name, not this class's.
     */
    protected static final String TAG = Session2RowInflater.class.getSimpleName();
    private static final String START = "start";
    private static final String FULL_LINE_TITLE = "full_line_title";
    private static final String TAG_KEY = "tag";
    private static final String END = "end";
    /**
     * Public because Session2RowInflater looks for these key names inside theme template text to
     * decide which per-row value replaces that text.
     */
    public static final String TAG_COLOR = "tag_color";
    public static final String TAG_FONT_COLOR = "tag_font_color";
    public static final String END_DATE_HIDDEN = "end_date_hidden";
    private static final String REGISTERED = "registered";

    @Override
    public Session2RowInfo preCalculateRow(RenderValues rawData) {
        Session2RowInfo row = super.preCalculateRow(rawData);

        row.start = renderString(rawData, START);
        row.end = renderString(rawData, END);
        row.fullLineTitle = renderString(rawData, FULL_LINE_TITLE);
        row.tag = renderString(rawData, TAG_KEY);
        row.registered = renderString(rawData, REGISTERED);
        row.tagColor = renderString(rawData, TAG_COLOR);
        row.tagFontColor = renderString(rawData, TAG_FONT_COLOR);

        // Rendered as text like the others and then typed, so the inflater can write it into the
        // theme as a Boolean.
        String endDateHidden = renderString(rawData, END_DATE_HIDDEN);
        row.endDateHidden = CouchTyper.toBoolean(endDateHidden);
        return row;
    }

    @Override
    protected Session2RowInfo createInfoObject() {
        return new Session2RowInfo();
    }
}
