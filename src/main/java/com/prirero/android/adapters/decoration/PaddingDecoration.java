/*
 * Adds padding only around the outer edges of the list content, not between items. Grid layouts
 * work out the column from the position, and staggered grids read it from the span index. Both
 * then pad the first row, the last row, the first column and the last column. Linear layouts pad
 * the first and last items along the scroll axis. A vertical linear layout also pads every item on
 * its left and right.
 */
package com.prirero.android.adapters.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class PaddingDecoration extends RecyclerView.ItemDecoration {

    private int horizontalPadding;
    private int verticalPadding;

    public PaddingDecoration(int horizontalPadding, int verticalPadding) {
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);

        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            // The column comes from the position alone, which assumes every item spans one column.
            int column = position % layoutManager.getSpanCount();
            int spanCount = layoutManager.getSpanCount();

            getGridItemOffsets(outRect, position, column, spanCount, parent.getAdapter().getItemCount());
        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();

            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            int column = lp.getSpanIndex();

            getGridItemOffsets(outRect, position, column, spanCount, parent.getAdapter().getItemCount());
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

            if (layoutManager.getOrientation() == OrientationHelper.HORIZONTAL) {
                if (position == 0) { outRect.left = horizontalPadding; }
                // With a single item, that item gets both left and right padding.
                if (position == parent.getAdapter().getItemCount() - 1) { outRect.right = horizontalPadding; }
            } else {
                if (position == 0) { outRect.top = verticalPadding; }
                if (position == parent.getAdapter().getItemCount() - 1) { outRect.bottom = verticalPadding; }
            }

            // In vertical orientation every item gets horizontalPadding on both sides.
            if (layoutManager.getOrientation() != OrientationHelper.HORIZONTAL) {
                outRect.left = horizontalPadding;
                outRect.right = horizontalPadding;
            }
        }
    }

    private void getGridItemOffsets(Rect outRect, int position, int column, int spanCount, int itemCount) {
        if (position < spanCount) {
            outRect.top = verticalPadding;
        }

        // Finds the first position of the last row. Example: 7 items, span 3: (6/3)*3 = 6, so only
        // position 6 gets bottom padding; with 6 items it is (5/3)*3 = 3, so positions 3 to 5 do.
        if (position >= (itemCount - 1) / spanCount * spanCount) {
            outRect.bottom = verticalPadding;
        }

        // With span 1, the only column is both first and last, so each item gets both sides.
        if (column == 0) {
            outRect.left = horizontalPadding;
        }
        if (column == spanCount - 1) {
            outRect.right = horizontalPadding;
        }
    }
}
