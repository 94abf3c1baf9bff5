/*
 * Renders spacer rows: a plain View replaces the inflated layout, and binding only applies the
 * document's row height, so none of the base text, image, click or visibility handling runs.
 */
package com.prirero.android.ui.inflaters;

import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.navdoc.RowNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

public class EmptyRowInflater extends BaseRowInflater {

    @Override
    public RowNavDoc getNavDoc() {
        return (RowNavDoc) super.getNavDoc();
    }

    @Override
    protected View inflateView(int rowLayout, ViewGroup rowContainer) {
        return new View(getContext());
    }

    @Override
    public void setupViews(BaseRowViewHolder viewHolder, BaseRowInfo rowData) {
        int rowHeight = getNavDoc().getRowHeight();
        // A height of 0 or less keeps the current layout height. Positive values are converted
        // from density units to pixels. The view must already be in a parent, since setupDataViews
        // adds it before binding, so that getLayoutParams is set.
        if (rowHeight > 0) {
            float height = DeviceHelper.fromDensity(rowHeight);
            viewHolder.itemView.getLayoutParams().height = (int) height;
        }
    }
}
