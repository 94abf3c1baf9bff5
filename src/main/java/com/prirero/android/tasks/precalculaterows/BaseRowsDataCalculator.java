package com.prirero.android.tasks.precalculaterows;

import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

import java.util.List;
import java.util.Map;

/**
 * Row calculator for lists whose rows are plain {@link BaseRowInfo}s.
 */
public class BaseRowsDataCalculator extends RowsDataCalculator<BaseRowInfo> {

    public BaseRowsDataCalculator(RenderableNavDoc navDoc, List<Map<String, Object>> rowsRawData) {
        super(navDoc, rowsRawData);
    }
}
