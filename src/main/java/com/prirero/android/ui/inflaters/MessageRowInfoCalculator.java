/*
 * Computes the row info for message rows: on top of the base fields it renders the body, time and
 * status. When a preformatted creation time is present, it takes the place of the time template.
 */
package com.prirero.android.ui.inflaters;

import com.prirero.android.ui.inflaters.datacalculator.BaseRowInfoCalculator;
import com.prirero.android.ui.inflaters.rowinfo.MessageRowInfo;
import com.prirero.android.utils.RenderValues;

public class MessageRowInfoCalculator extends BaseRowInfoCalculator<MessageRowInfo> {

    public static String BODY = "body";
    public static String TIME = "time";
    public static String FORMATTED_TIME = "creation_formatted_time";

    @Override
    public MessageRowInfo preCalculateRow(RenderValues renderValues) {
        MessageRowInfo base = super.preCalculateRow(renderValues);
        base.body = renderString(renderValues, BODY);
        // A non-null creation_formatted_time is used through toString as-is, without template
        // rendering; otherwise the "time" template is rendered.
        base.time = (renderValues.get(FORMATTED_TIME) == null ? renderString(renderValues, TIME) : renderValues.get(FORMATTED_TIME).toString());
        base.status = renderString(renderValues, "status");
        return base;
    }

    @Override
    protected MessageRowInfo createInfoObject() {
        return new MessageRowInfo();
    }
}
