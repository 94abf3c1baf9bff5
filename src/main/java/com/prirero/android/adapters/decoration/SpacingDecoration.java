/*
 * Computes spacing offsets for grid, staggered grid and linear layouts. includeEdge decides
 * whether the outer edges also get spacing or only the gaps between items do. For grids, the
 * horizontal spacing is split between left and right, so each cell's total horizontal offset comes
 * out equal and cells keep the same width. Grid rows are found by adding up span sizes from the
 * layout's SpanSizeLookup, while staggered grids count a full-span item as filling every column.
 */
package com.prirero.android.adapters.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * This can be used to add uniform spacing between all cells.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int mHorizontalSpacing = 0;
    private int mVerticalSpacing = 0;
    /**
     * All three values are fixed at construction.
     */
    private boolean mIncludeEdge = false;

    /**
     *
     * @param horizontalSpacing - horizontal margin used between items
     * @param verticalSpacing - vertical margin used between items
     */
    public SpacingDecoration(int horizontalSpacing, int verticalSpacing, boolean includeEdge) {
        this.mHorizontalSpacing = horizontalSpacing;
        this.mVerticalSpacing = verticalSpacing;
        this.mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);

        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            // This position-based column is used only when includeEdge is false; the includeEdge
            // branch reads the real span index from the layout params.
            int column = position % layoutManager.getSpanCount();
            int spanCount = layoutManager.getSpanCount();

            getGridItemOffsets(layoutManager, view, outRect, position, column, spanCount);

        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();

            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            int column = lp.getSpanIndex();

            getStaggeredGridItemOffsets(view, outRect, position, column, spanCount);

        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

            if (layoutManager.getOrientation() == OrientationHelper.HORIZONTAL) {
                outRect.top = mVerticalSpacing;
                outRect.bottom = mVerticalSpacing;

                // With edges, the first item gets a leading space and every item a trailing one;
                // without them, every item but the first gets only a leading space, so the list
                // ends touch the parent.
                if (mIncludeEdge) {
                    // Add horizontal spacing.
                    if (position == 0) {
                        outRect.left = mHorizontalSpacing;
                    }
                    outRect.right = mHorizontalSpacing;
                }
                else {
                    // Add spacing between items.
                    if (position > 0) {
                        outRect.left = mHorizontalSpacing;
                    }
                }
            }
            else {
                // In a vertical list every item gets side spacing, whatever includeEdge is set to.
                outRect.left = mHorizontalSpacing;
                outRect.right = mHorizontalSpacing;

                if (mIncludeEdge) {
                    // Add vertical spacing.
                    if (position == 0) {
                        outRect.top = mVerticalSpacing;
                    }
                    outRect.bottom = mVerticalSpacing;
                }
                else {
                    // Add spacing between items.
                    if (position > 0) {
                        outRect.top = mVerticalSpacing;
                    }
                }
            }
        }
    }

    private void getGridItemOffsets(
            GridLayoutManager layoutManager,
            View view,
            Rect outRect,
            int position,
            int column,
            int spanCount){

        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();

        int spanIndex = lp.getSpanIndex();
        int spanSize = lp.getSpanSize();
        int itemCount = 0;

        // Adds up the span sizes of positions 0 through position, so a result no larger than
        // spanCount means the item sits in the first row. The loop covers every earlier position
        // on each call. Example: span 3, all sizes 1: position 2 gives 3 (first row), position 3
        // gives 4 (not first row).
        for (int i=0;i<=position;i++){
            itemCount += layoutManager.getSpanSizeLookup().getSpanSize(i);
        }

        if (mIncludeEdge) {
            // Add left and right spacing.
            outRect.left = mHorizontalSpacing * (spanCount - spanIndex) / spanCount;
            // Example: spacing 12, span 3, size 1: index 0 gets 12/4, index 1 gets 8/8, index 2
            // gets 4/12. An item at index 0 with size 2 gets 12/8, and the next item at index 2
            // adds 4, so the gap is still 12.
            outRect.right = mHorizontalSpacing * (spanIndex + spanSize) / spanCount;

            if (itemCount <= spanCount) {
                // Add top spacing to items in the first row.
                outRect.top = mVerticalSpacing;
            }

            // Add bottom spacing to all items.
            outRect.bottom = mVerticalSpacing;

        }
        else {
            // Add spacing between items.
            outRect.left = mHorizontalSpacing * column / spanCount;
            // Outer edges get nothing. Example: spacing 12, span 3: column 0 gets 0/8, column 1
            // gets 4/4, column 2 gets 8/0, so each gap is 8+4=12.
            outRect.right = mHorizontalSpacing * (spanCount - 1 - column) / spanCount;

            // This first-row test uses the raw position, not summed span sizes, unlike the
            // includeEdge branch.
            if (position >= spanCount) {
                outRect.top = mVerticalSpacing;
            }
        }
    }

    private void getStaggeredGridItemOffsets(
            View view,
            Rect outRect,
            int position,
            int column,
            int spanCount)
    {
        StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();

        int spanIndex = lp.getSpanIndex();
        // A full-span item covers every column, any other item a single one.
        int spanSize = lp.isFullSpan() ? spanCount : 1;

        if (mIncludeEdge) {
            // Add left and right spacing.
            outRect.left = mHorizontalSpacing * (spanCount - spanIndex) / spanCount;
            outRect.right = mHorizontalSpacing * (spanIndex + spanSize) / spanCount;

            // An item is in the first row if its last covered column is below spanCount. Example:
            // span 2, a full-span item at position 0 gives 0+2-1=1 < 2, so it gets top spacing.
            if ((position + spanSize - 1) < spanCount) {
                // Add top spacing to items in the first row.
                outRect.top = mVerticalSpacing;
            }

            // Add bottom spacing to all items.
            outRect.bottom = mVerticalSpacing;

        }
        else {
            // Add spacing between items.
            outRect.left = mHorizontalSpacing * column / spanCount;
            outRect.right = mHorizontalSpacing * (spanCount - 1 - column) / spanCount;

            // Rows after the first are judged by position alone, so every item from position
            // spanCount onward gets top spacing.
            if (position >= spanCount) {
                outRect.top = mVerticalSpacing;
            }
        }
    }
}
