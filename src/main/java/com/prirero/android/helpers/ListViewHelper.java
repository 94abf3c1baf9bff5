/*
 * Sizes a ListView to its full content height by measuring every row the adapter yields and
 * writing the sum, plus dividers and vertical padding, into its layout height.
 */
package com.prirero.android.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/** ListView helpers. */
public final class ListViewHelper {

    private ListViewHelper() {
    }

    /**
     * Makes the list as tall as all its rows and dividers, so it can sit inside a scrolling parent
     * without scrolling itself.
     */
    public static void setHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // Without an adapter, the height is left unchanged.
        if (adapter == null) {
            return;
        }
        // Rows get the list's inner width as a bound once it is laid out, e.g. width 400 with 16
        // padding on each side gives AT_MOST 368. Before layout, the width is 0 and is left
        // unbounded.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(0, listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight()),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing the previous row back lets the adapter reuse one view for every measurement.
            row = adapter.getView(i, row, listView);
            // A row with no layout params gets match-width and wrap-height before it is measured.
            if (row.getLayoutParams() == null) {
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: three rows of 50 with divider 2 and padding 8 and 8 give
        // 150 + 4 + 16 = 170.
        int height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
