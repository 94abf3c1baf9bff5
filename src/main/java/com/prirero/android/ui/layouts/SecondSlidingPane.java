/*
 * Nested sliding pane that owns frame2 and a second navigation container. It lets the superclass's
 * intercept decision stand only for touches inside frame2. While the container is empty, it
 * consumes every touch without sliding.
 */
package com.prirero.android.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.prirero.android.R;

public class SecondSlidingPane extends SlidingPaneLayout {

    private RelativeLayout frame2;
    private FrameLayout navContainer2;

    public SecondSlidingPane(Context context) {
        this(context, null);
    }

    public SecondSlidingPane(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecondSlidingPane(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean superRes = super.onInterceptTouchEvent(event);
        // Interception can be cancelled here for touches outside frame2, but it is never added.
        if (superRes && !shouldMoveFrame2((int) event.getX(), (int) event.getY())) {
            return false;
        }
        return superRes;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An empty container means there is nothing to slide, so touches are consumed without
        // reaching the superclass.
        if (navContainer2.getChildCount() == 0) {
            return true;
        }
        boolean superResult = false;
        try {
            superResult = super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The superclass still sees the event first. Touches inside frame2 are then reported as
        // handled, whatever the superclass returned.
        if (isViewUnder(frame2, (int) event.getX(), (int) event.getY())) {
            return true;
        }
        return superResult;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frame2 = findViewById(R.id.frame2);
        navContainer2 = findViewById(R.id.nav_container2);
    }

    private boolean shouldMoveFrame2(int x, int y) {
        if (!isViewUnder(frame2, x, y)) {
            return false;
        }
        return true;
    }

    private boolean isViewUnder(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        return x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }
}
