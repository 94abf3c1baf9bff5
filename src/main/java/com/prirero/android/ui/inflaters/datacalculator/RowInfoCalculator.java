package com.prirero.android.ui.inflaters.datacalculator;

import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.models.navdoc.RowRenderType;
import com.prirero.android.ui.inflaters.rowinfo.RowInfo;
import com.prirero.android.utils.RenderValues;

/**
 * Turns the raw values of one row into its row info, ahead of the row's creation. init is called
 * once with the nav doc before the rows are calculated.
 */
public interface RowInfoCalculator<I extends RowInfo> {

    void init(RenderableNavDoc navDoc, RowRenderType rowRenderType);

    I preCalculateRow(RenderValues rawData);
}
