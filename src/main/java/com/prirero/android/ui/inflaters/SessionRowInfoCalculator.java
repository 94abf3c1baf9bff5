/*
 * Extends the base session row calculation with the fields SessionRowInflater binds: the tag, its
 * three colors, the track indicator color, the start time and the registration flag. Each is
 * rendered from the raw values as text.
 */
package com.prirero.android.ui.inflaters;

import com.prirero.android.ui.inflaters.rowinfo.SessionRowInfo;
import com.prirero.android.utils.RenderValues;

public class SessionRowInfoCalculator extends BaseSessionRowInfoCalculator<SessionRowInfo> {

    /**
     * Logs under SessionRowInflater's simple name rather than this class's.
     */
    protected static final String TAG = SessionRowInflater.class.getSimpleName();
    private static final String TAG_KEY = "tag";
    private static final String REGISTERED = "registered";
    private static final String START = "start";
    private static final String TAG_COLOR = "tag_color";
    private static final String TAG_TITLE_COLOR = "tag_title_color";
    private static final String TAG_BORDER_COLOR = "tag_border_color";
    private static final String TRACK_INDICATOR_COLOR = "track_indicator_color";

    @Override
    public SessionRowInfo preCalculateRow(RenderValues rawData) {
        SessionRowInfo row = super.preCalculateRow(rawData);

        row.tag = renderString(rawData, TAG_KEY);
        row.tagColor = renderString(rawData, TAG_COLOR);
        row.tagTitleColor = renderString(rawData, TAG_TITLE_COLOR);
        row.tagBorderColor = renderString(rawData, TAG_BORDER_COLOR);
        row.trackIndicatorColor = renderString(rawData, TRACK_INDICATOR_COLOR);
        row.start = renderString(rawData, START);
        // Kept as text; SessionRowInflater turns it into a boolean with parseBoolean.
        row.registered = renderString(rawData, REGISTERED);

        return row;
    }

    @Override
    protected SessionRowInfo createInfoObject() {
        return new SessionRowInfo();
    }
}
