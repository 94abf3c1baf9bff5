/*
 * Reserves space for list dividers and, for the "line" type, paints a coloured line into that
 * space. The ListDivider config sets the type, colour and size. shouldAddDivider is used by both
 * offset and drawing code to skip elevated items and unbound CardViews. dividerSize is computed in
 * getItemOffsets and read in drawHorizontal, so drawing relies on offsets having been computed
 * first. Grid layouts leave the last row without a divider space, and linear layouts leave the
 * last item without one.
 */
package com.prirero.android.adapters.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.BlocksListRecyclerAdapter;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.navdoc.BlocksListNavDoc;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Created only for the "line" type; onDraw uses it only in that case.
     */
    private Drawable drawable;
    private BlocksListNavDoc.ListDivider listDivider;
    /**
     * Set during getItemOffsets and reused when drawing.
     */
    private int dividerSize;
    private BlocksListRecyclerAdapter adapter;

    public DividerDecoration(BlocksListRecyclerAdapter adapter, BlocksListNavDoc.ListDivider listDivider) {
        this.adapter = adapter;
        this.listDivider = listDivider;

        if ("line".equals(listDivider.getType())) {
            drawable = new ColorDrawable(ThemeHelper.getInstance().parseColor(listDivider.getColor(), R.color.line_separator));
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (listDivider == null) return;

        int position = parent.getChildAdapterPosition(view);

        if (!shouldAddDivider(view, position)) {
            return;
        }

        // A size of 1 stays a single pixel on every density; any other size goes through
        // DeviceHelper.fromDensity.
        dividerSize = listDivider.getSize() == 1 ? 1 : (int) DeviceHelper.fromDensity(listDivider.getSize());

        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();

            // Both grid kinds only set a bottom offset, so no column is needed.
            getGridItemOffsets(outRect, position, spanCount, parent.getAdapter().getItemCount());
        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();

            getGridItemOffsets(outRect, position, spanCount, parent.getAdapter().getItemCount());
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

            if (layoutManager.getOrientation() == OrientationHelper.HORIZONTAL) {
                // The last item gets no space; horizontal lists reserve it on the right, vertical
                // ones below.
                if (position < parent.getAdapter().getItemCount() - 1) {
                    outRect.right = dividerSize;
                }
            } else {
                if (position < parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = dividerSize;
                }
            }
        }
    }

    /**
     * Returns false for an unbound CardView or an elevated position; with no adapter, every bound
     * item qualifies.
     */
    private boolean shouldAddDivider(View view, int position) {
        if (position == RecyclerView.NO_POSITION) {
            if (view instanceof CardView) {
                return false;
            }
        } else {
            if (adapter != null) {
                if (adapter.isElevated(position)) {
                    return false;
                }
            }
        }

        return true;
    }

    private void getGridItemOffsets(Rect outRect, int position, int spanCount, int adapterItemCount) {
        // Items in the last row get no divider. Example: 6 items, span 3:
        // positions 0–2 get a bottom divider, 3–5 do not.
        int remainder = adapterItemCount % spanCount;
        // A second example: 7 items, span 3: the remainder is 1, so lastRowCount is 1 and
        // positions 0 to 5 get a divider, while position 6 does not.
        int lastRowCount = remainder == 0 ? spanCount : remainder;
        if (position < adapterItemCount - lastRowCount) {
            outRect.bottom = dividerSize;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (listDivider == null) return;

        // Other divider types only reserve space; the default onDraw paints nothing.
        if ("line".equals(listDivider.getType())) {
            drawHorizontal(c, parent);
        } else {
            super.onDraw(c, parent);
        }
    }

    /**
     * Unlike getItemOffsets, this loop does not skip the last item or the last row; each eligible
     * visible child gets a line across the parent's padded width, directly below its bottom
     * margin.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);

            if (!shouldAddDivider(child, position)) {
                continue;
            }

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts right below the child plus its bottom margin, which is where the
            // reserved bottom offset begins.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerSize;

            drawable.setBounds(left, top, right, bottom);
            drawable.draw(c);
        }
    }
}
