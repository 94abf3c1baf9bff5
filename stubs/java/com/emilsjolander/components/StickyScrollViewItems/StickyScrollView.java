// Stand-in for com.emilsjolander.components.StickyScrollViewItems.StickyScrollView (the
// StickyScrollViewItems library, not served by any registry). Only the members the app calls,
// written from its callers: a ScrollView whose descendants tagged "sticky" stay drawn at the top
// once they have been scrolled past, until the next sticky view takes their place.
package com.emilsjolander.components.StickyScrollViewItems;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last "sticky"-tagged descendant that has been scrolled past drawn over the top edge.
 * Sticky views are collected only when notifyStickyAttributeChanged runs, not on addView as in the
 * library.
 */
public class StickyScrollView extends ScrollView {

    public static final String STICKY_TAG = "sticky";

    private final List<View> stickyViews = new ArrayList<>();
    private View currentlySticking;

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Collects the sticky views again; call after children or their tags changed.
     */
    public void notifyStickyAttributeChanged() {
        stickyViews.clear();
        if (getChildCount() > 0) {
            collectStickyViews(getChildAt(0));
        }
        updateStickingView();
        invalidate();
    }

    private void collectStickyViews(View view) {
        Object tag = view.getTag();
        if (tag instanceof String && ((String) tag).contains(STICKY_TAG)) {
            stickyViews.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectStickyViews(group.getChildAt(i));
            }
        }
    }

    /**
     * Top of a descendant in the scrolled content's coordinates.
     */
    private int topInContent(View view) {
        int top = 0;
        View current = view;
        while (current != null && current.getParent() != this) {
            top += current.getTop();
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return current == null ? top : top + current.getTop();
    }

    private void updateStickingView() {
        View candidate = null;
        int candidateTop = Integer.MIN_VALUE;
        for (View view : stickyViews) {
            int top = topInContent(view);
            if (top <= getScrollY() && top > candidateTop) {
                candidate = view;
                candidateTop = top;
            }
        }
        currentlySticking = candidate;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateStickingView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateStickingView();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (currentlySticking != null && currentlySticking.getWidth() > 0) {
            canvas.save();
            // The stub draws the view flat at the top and swaps to the next sticky view abruptly.
            // The library instead slides the current view up as the next one reaches it.
            canvas.translate(getPaddingLeft() + leftInContent(currentlySticking), getScrollY());
            currentlySticking.draw(canvas);
            canvas.restore();
        }
    }

    private int leftInContent(View view) {
        int left = 0;
        View current = view;
        while (current != null && current.getParent() != this) {
            left += current.getLeft();
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return current == null ? left : left + current.getLeft();
    }
}
