/*
 * A ViewPager that can size its height to its tallest attached page and that passes touches on
 * only when it can actually scroll. The caller picks the sizing mode with enableHeightWrapContent
 * or disableHeightWrapContent before measuring. With wrap off, or under an EXACTLY height spec,
 * measuring is left to ViewPager unchanged.
 */
package com.prirero.android.cardblock.elements.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager which, when enabled, scales to its tallest child's height
 */

public class WrapContentHeightViewPager extends ViewPager {

    private boolean isHeightWrapEnabled;

    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableHeightWrapContent() {
        this.isHeightWrapEnabled = true;
    }

    public void disableHeightWrapContent() {
        this.isHeightWrapEnabled = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each attached child is measured with the real width spec and an unspecified height to
        // get its natural height, and the maximum is kept. For example, with pages of 300 and 420
        // px, an UNSPECIFIED spec yields 420 EXACTLY, and AT_MOST 400 yields 400. With no children
        // the height becomes 0.
        if (isHeightWrapEnabled) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);

            // Unspecified means that the ViewPager is in a ScrollView WRAP_CONTENT.
            // At Most means that the ViewPager is not in a ScrollView WRAP_CONTENT.
            if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {

                int height = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.measure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int h = child.getMeasuredHeight();
                    if (h > height) height = h;
                }
                if (mode == MeasureSpec.AT_MOST) height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When there is nothing to scroll to on either side, such as with one page or none, the
        // pager neither intercepts nor consumes touches, so its pages and ancestors handle them
        // instead.
        if (canScrollHorizontally(1) || canScrollHorizontally(-1)) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (canScrollHorizontally(1) || canScrollHorizontally(-1)) {
            return super.onTouchEvent(ev);
        }

        return false;
    }

    private int measureHeight(int measureSpec, View view) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            int h = 0;
            if (view != null) {
                h = view.getMeasuredHeight();
            }
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(h, specSize);
            } else {
                result = h;
            }
        }

        return result;
    }
}
