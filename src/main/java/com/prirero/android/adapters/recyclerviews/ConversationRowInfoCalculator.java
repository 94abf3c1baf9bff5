/*
 * Builds a ConversationRowInfo from a message document's render context by copying its id,
 * conversation id, status, body, owner and notification fields. It also turns the timestamp into a
 * number and writes that back into the context before the "time" template is rendered, so the
 * rendered time sees the numeric value. Messages without a timestamp get 0 as timestampSeconds,
 * which ConversationAdapter uses for ordering.
 */
package com.prirero.android.adapters.recyclerviews;

import com.google.common.base.MoreObjects;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.ui.inflaters.datacalculator.RowInfoCalculatorImpl;
import com.prirero.android.ui.inflaters.rowinfo.ConversationRowInfo;
import com.prirero.android.utils.RenderValues;

public class ConversationRowInfoCalculator extends RowInfoCalculatorImpl<ConversationRowInfo> {

    private static final String TIMESTAMP_KEY = "timestamp";
    public static final String READ_STATUS = "status";

    @Override
    public ConversationRowInfo preCalculateRow(RenderValues context) {

        ConversationRowInfo info = super.preCalculateRow(context);

        info.id = CouchTyper.toString(context.get("_id"));
        info.conversationId = CouchTyper.toString(context.get("conversation_id"));

        info.img = renderString(context, RecyclerModelAdapter.IMG);
        info.status = CouchTyper.toString(context.get(READ_STATUS));
        info.body = CouchTyper.toString(context.get("body"));

        info.fpOwner = CouchTyper.toString(context.get("fp_owner"));
        info.dateNotification = CouchTyper.toString(context.get("date_notification"));
        info.systemNotification = CouchTyper.toString(context.get("system_notification"));

        // The Long is written back into the context only when the value converts, so a missing or
        // unreadable timestamp leaves the context unchanged.
        Long timestamp = CouchTyper.toLong(context.get(TIMESTAMP_KEY));
        if (timestamp != null) {
            context.put(TIMESTAMP_KEY, timestamp);
        }
        info.timestampSeconds = MoreObjects.firstNonNull(timestamp, 0L);

        // Must come after the timestamp write-back above, since the time template reads from the
        // same context.
        info.time = CouchTyper.toString(renderString(context, "time"));

        return info;
    }

    @Override
    protected ConversationRowInfo createInfoObject() {
        return new ConversationRowInfo();
    }
}
