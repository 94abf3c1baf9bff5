package com.prirero.android.ui.inflaters.rowinfo;

/**
 * Values of a session row, each rendered from the nav doc template with the matching key.
 */
public class SessionRowInfo extends BaseSessionRowInfo {

    private static final long serialVersionUID = -3164372917473416238L;

    public String tag;
    public String tagColor;
    public String tagTitleColor;
    public String tagBorderColor;
    public String trackIndicatorColor;
    public String start;
    public String registered;
}
