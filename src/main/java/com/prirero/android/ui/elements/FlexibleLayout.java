/*
 * Lays out children horizontally and splits the leftover width evenly among placeholder flexible
 * spaces. Views passed to addView are recorded and attached at once, while spaces are only
 * recorded in mViews in call order. After the normal measure pass, if a flexible space was
 * registered, onMeasure computes a shared width from the other recorded views. It then attaches
 * each flexible space at its recorded position, gives it that width and re-measures the recorded
 * views.
 */
package com.prirero.android.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prirero.android.helpers.DeviceHelper;

import java.util.ArrayList;
import java.util.List;

public class FlexibleLayout extends LinearLayout {

    /**
     * Holds every registered view in display order, including spaces not yet attached. Both the
     * width sum and the insertion index for flexible spaces are read from it.
     */
    private final List<View> mViews = new ArrayList<>();
    private int mFlexibleViewsWidth = 0;
    private boolean mContainsFlexibleSpace = false;

    public FlexibleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(View v) {
        mViews.add(v);
        super.addView(v);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mContainsFlexibleSpace) {
            mFlexibleViewsWidth = calculateFlexibleSpaceWidth();

            // don't execute with bad data
            if (mFlexibleViewsWidth == 0) {
                // Zero comes from no measured width yet, no flexible space, or no room left, so
                // the spaces keep their current state.
                return;
            }

            int childIndex = 0;
            for (View v : mViews) {

                // for the flexible spaces, add the space and manually adjust
                if (v instanceof FlexibleSpace) {
                    if (v.getParent() == null) {
                        // A flexible space is attached on its first measure pass, right after the
                        // attached views registered before it.
                        super.addView(v, childIndex);
                    }
                    ((LayoutParams) v.getLayoutParams()).width = mFlexibleViewsWidth;

                    v.setMinimumWidth(mFlexibleViewsWidth);
                }
                else {
                    // other views wrap their content
                    LayoutParams params = ((LayoutParams) v.getLayoutParams());
                    if (params != null) {
                        params.width = LayoutParams.WRAP_CONTENT;
                    }
                }

                // Counts only views already attached here, so childIndex is the position where the
                // next unattached flexible space goes.
                if (v.getParent() == this) {
                    childIndex++;
                }

                // A spec of 0 is UNSPECIFIED, so each view measures to its content or minimum
                // width.
                v.measure(0, 0);
            }
        }
    }

    public void addFlexibleSpace() {
        mViews.add(new FlexibleSpace(getContext()));
        mContainsFlexibleSpace = true;
    }

    public void addFixedSpace(int width) {
        mViews.add(new FixedSpace(getContext(), width));
    }

    private int calculateFlexibleSpaceWidth() {

        if (mViews == null || mViews.isEmpty() || !mContainsFlexibleSpace) {
            return 0;
        }

        // Example: measured width 500 with padding 10+10 gives 480. If the 10-density allowance is
        // 20px, that leaves 460. Other views of 100 and 60 plus 10 of margins use 170, so two
        // flexible spaces get 145 each.
        int width = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
        width -= (int) DeviceHelper.fromDensity(10.0F);

        int flexibleSpaceCount = 0;
        int viewsWidth = 0;
        for (View v : mViews) {
            if (v instanceof FlexibleSpace) {
                flexibleSpaceCount++;
            }
            else {
                viewsWidth += v.getMeasuredWidth();
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp != null) {
                    viewsWidth += ((LayoutParams) v.getLayoutParams()).leftMargin + ((LayoutParams) v.getLayoutParams()).rightMargin;
                }
            }
        }

        if (flexibleSpaceCount == 0) {
            return 0;
        }

        int leftover = width - viewsWidth;
        leftover /= flexibleSpaceCount;
        // Integer division drops the remainder, and a negative leftover becomes 0, which makes
        // onMeasure skip the adjustment.
        return leftover < 0 ? 0 : leftover;
    }

    public static class FlexibleSpace extends View {
        public FlexibleSpace(Context context) {
            super(context);
        }
    }

    public static class FixedSpace extends View {
        public FixedSpace(Context context, int width) {
            super(context);
            setMinimumWidth(width);
        }
    }
}
