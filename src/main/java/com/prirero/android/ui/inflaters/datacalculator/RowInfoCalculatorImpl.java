/*
 * Base class for row calculators. init stores the navigation document's Mustache template map, and
 * preCalculateRow gets a fresh info object from the subclass and attaches the row's raw values to
 * it. Subclasses fill the remaining fields with renderString, which looks up a template by name in
 * the stored map, so init has to run before any rendering.
 */
package com.prirero.android.ui.inflaters.datacalculator;

import androidx.annotation.CallSuper;

import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.models.navdoc.RowRenderType;
import com.prirero.android.ui.inflaters.rowinfo.RowInfo;
import com.prirero.android.utils.RenderValues;

import java.util.Map;

abstract public class RowInfoCalculatorImpl<I extends RowInfo> implements RowInfoCalculator<I> {

    private Map<String, Object> mustacheTemplates;

    @Override
    public void init(RenderableNavDoc navDoc, RowRenderType rowRenderType) {
        setMustacheTemplates(navDoc.getMustacheTemplates());
    }

    /**
     * Overrides must call this method, because it is the only place where the info object is
     * created and given its raw data.
     */
    @Override
    @CallSuper
    public I preCalculateRow(RenderValues rawData) {
        final I rowInfo = createInfoObject();

        rowInfo.rawData = rawData;

        return rowInfo;
    }

    abstract protected I createInfoObject();

    protected String renderString(RenderValues rawData, String templateName) {
        return MustacheHelper.execute(templateName, getMustacheTemplates(), rawData);
    }

    protected Map<String, Object> getMustacheTemplates() {
        return mustacheTemplates;
    }

    protected void setMustacheTemplates(Map<String, Object> mustacheTemplates) {
        this.mustacheTemplates = mustacheTemplates;
    }

}
