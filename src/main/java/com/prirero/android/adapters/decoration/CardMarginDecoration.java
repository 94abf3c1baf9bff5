/*
 * Adds card-style margins around items that the adapter reports as elevated, with the margin taken
 * from the default_grid_spacing dimension. Grid and staggered grid layouts share
 * getGridItemOffsets. Linear layouts get margins on both cross-axis sides, and only the first item
 * gets the leading margin. Items that are not elevated, and unbound CardViews, keep the offsets
 * left by super.
 */
package com.prirero.android.adapters.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.recyclerviews.BlocksListRecyclerAdapter;

public class CardMarginDecoration extends RecyclerView.ItemDecoration {

    private BlocksListRecyclerAdapter adapter;
    private int cardMargin;

    public CardMarginDecoration(BlocksListRecyclerAdapter adapter) {
        // The dimension is read in pixels once, at construction, and truncated to an int.
        cardMargin = (int) PrireRoApplication.getInstance().getResources().getDimension(R.dimen.default_grid_spacing);
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);


        // NO_POSITION means the view has no adapter position; an unbound CardView gets no margin,
        // while other unbound views still get margins computed with position -1.
        if (position == RecyclerView.NO_POSITION) {
            if (view instanceof CardView) {
                return;
            }
        } else {
            if (!adapter.isElevated(position)) {
                return;
            }
        }

        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            // The column comes from the position alone, which matches the real column only when
            // every item spans one column.
            int column = position % layoutManager.getSpanCount();
            int spanCount = layoutManager.getSpanCount();

            getGridItemOffsets(outRect, position, column, spanCount);
        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();

            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            int column = lp.getSpanIndex();

            getGridItemOffsets(outRect, position, column, spanCount);
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

            if (layoutManager.getOrientation() == OrientationHelper.HORIZONTAL) {
                outRect.top = cardMargin;
                outRect.bottom = cardMargin;

                // Each item gets a trailing margin, and only the first gets a leading one, so gaps
                // between items are one margin wide, like the outer edges.
                if (position == 0) { outRect.left = cardMargin; }
                outRect.right = cardMargin;
            } else {
                outRect.left = cardMargin;
                outRect.right = cardMargin;

                if (position == 0) { outRect.top = cardMargin; }
                outRect.bottom = cardMargin;
            }
        }
    }

    private void getGridItemOffsets(Rect outRect, int position, int column, int spanCount) {
        // Splits the margin so that neighbouring columns add up to one margin. Example: margin 12,
        // span 3: column 0 gets 12/4, column 1 gets 8/8, column 2 gets 4/12, so each gap is 4+8=12
        // and each outer edge is 12.
        outRect.left = cardMargin * (spanCount - column) / spanCount;
        outRect.right = cardMargin * (column + 1) / spanCount;

        // Only the first row gets a top margin; every row gets a bottom one, so rows are also one
        // margin apart.
        if (position < spanCount) {
            outRect.top = cardMargin;
        }

        outRect.bottom = cardMargin;
    }
}
