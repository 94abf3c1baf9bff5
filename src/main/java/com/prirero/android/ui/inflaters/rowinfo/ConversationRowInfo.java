package com.prirero.android.ui.inflaters.rowinfo;

/**
 * One message of a conversation, as copied from its document. timestampSeconds orders the rows;
 * sending is set while a message written on this device is not yet stored.
 */
public class ConversationRowInfo extends MessageRowInfo {

    private static final long serialVersionUID = -2516600839251784361L;

    public String id;
    public String conversationId;
    public String fpOwner;
    public String dateNotification;
    public String systemNotification;
    public long timestampSeconds;
    public boolean sending;
}
