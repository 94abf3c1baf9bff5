/*
 * Computes the row info for agenda session rows: on top of the base fields it renders a page key
 * from the pagination templates, copies the agenda type, and, for master sessions only, renders an
 * expanded flag. init picks the mustache templates for the session type's render info and the
 * pagination templates from the default render info. It must run before preCalculateRow, which
 * reads both.
 */
package com.prirero.android.ui.inflaters;

import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.models.navdoc.RowRenderType;
import com.prirero.android.ui.inflaters.datacalculator.BaseRowInfoCalculator;
import com.prirero.android.ui.inflaters.rowinfo.BaseSessionRowInfo;
import com.prirero.android.utils.RenderValues;

public class BaseSessionRowInfoCalculator<I extends BaseSessionRowInfo> extends BaseRowInfoCalculator<I> {

    private NavDoc.RenderInfo.PaginationTemplates paginationTemplates;
    private boolean renderExpandedTemplate;

    @Override
    public I preCalculateRow(RenderValues renderValues) {
        I base = super.preCalculateRow(renderValues);
        // Rows that share a rendered key can be grouped into the same page.
        base.pageKey = MustacheHelper.execute(getPaginationTemplates().getKey(), renderValues);
        base.sessionRowType = CouchTyper.toString(renderValues.get("agenda_type"));
        // Boolean.valueOf gives true only for "true" in any letter case; any other rendered value,
        // including null, gives false.
        if (renderExpandedTemplate) base.expand = Boolean.valueOf(renderString(renderValues, "expanded"));

        return base;
    }

    @Override
    public void init(RenderableNavDoc navDoc, RowRenderType renderType) {
        SessionsNavFragment.SessionType sessionType = SessionsNavFragment.SessionType.fromRowRenderType(renderType);
        this.setMustacheTemplates(navDoc.getRenderInfo(sessionType.getString()).getMustacheTemplates());
        this.setPaginationTemplates(navDoc.getRenderInfo().getPaginationTemplates());

        // Only master session rows render the expanded template; other rows keep the default
        // expand value.
        renderExpandedTemplate = sessionType == SessionsNavFragment.SessionType.Master;
    }

    public NavDoc.RenderInfo.PaginationTemplates getPaginationTemplates() {
        return this.paginationTemplates;
    }

    public void setPaginationTemplates(NavDoc.RenderInfo.PaginationTemplates paginationTemplates) {
        this.paginationTemplates = paginationTemplates;
    }

}
