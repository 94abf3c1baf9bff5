package com.prirero.android.ui.inflaters.rowinfo;

/**
 * Values of a message row: body, display time and read status.
 */
public class MessageRowInfo extends BaseRowInfo {

    private static final long serialVersionUID = 4468123880021775310L;

    public String body;
    public String time;
    public String status;
}
