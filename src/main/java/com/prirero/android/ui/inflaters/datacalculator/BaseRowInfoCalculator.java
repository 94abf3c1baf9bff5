/*
 * Builds a BaseRowInfo for one row by rendering each display field through a named Mustache
 * template against the row's raw values. The superclass creates the object and attaches the raw
 * data. This class then renders the title, subtitle, badge, image, placeholder, scale mode and
 * background image in turn.
 */
package com.prirero.android.ui.inflaters.datacalculator;

import com.prirero.android.ui.elements.gif.ScaleMode;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.utils.RenderValues;

public class BaseRowInfoCalculator<I extends BaseRowInfo> extends RowInfoCalculatorImpl<I> {

    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";
    private static final String BADGE = "badge";
    private static final String IMG = "img";
    private static final String PLACEHOLDER = "placeholder_img";
    private static final String IMG_SCALE_MODE = "img_scale_mode";
    private static final String BACKGROUND_IMG = "background_img";

    @Override
    public I preCalculateRow(RenderValues rawData) {
        // This must come first, because the superclass creates the object through createInfoObject
        // and stores rawData on it before any field is rendered.
        final BaseRowInfo rowInfo = super.preCalculateRow(rawData);

        rowInfo.title = renderString(rawData, TITLE);
        rowInfo.subtitle = renderString(rawData, SUBTITLE);
        rowInfo.badge = renderString(rawData, BADGE);
        rowInfo.img = renderString(rawData, IMG);
        rowInfo.placeHolder = renderString(rawData, PLACEHOLDER);
        rowInfo.imageScaleMode = ScaleMode.fromString(renderString(rawData, IMG_SCALE_MODE));
        rowInfo.backgroundImage =  renderString(rawData, BACKGROUND_IMG);

        return (I)rowInfo;
    }

    @Override
    protected I createInfoObject() {
        return (I)new BaseRowInfo();
    }
}
