package com.prirero.android.ui.inflaters.rowinfo;

/**
 * Values of a second-style session row, each rendered from the nav doc template with the matching
 * key. endDateHidden stays null when the template gives no value.
 */
public class Session2RowInfo extends BaseSessionRowInfo {

    private static final long serialVersionUID = 6214529011880270537L;

    public String start;
    public String end;
    public String fullLineTitle;
    public String tag;
    public String registered;
    public String tagColor;
    public String tagFontColor;
    public Boolean endDateHidden;
}
