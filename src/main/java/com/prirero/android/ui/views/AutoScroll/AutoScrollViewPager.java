/*
 * Slides a ViewPager forward on a timer: a self-reposting task on the main-thread handler advances
 * one page per interval while the auto-scroll flag is set. startAutoScroll and stopAutoScroll set
 * that flag and manage the pending task, touch handling pauses and resumes through them, and
 * detaching from the window drops the pending task but keeps the flag, so attaching restarts it.
 */
package com.prirero.android.ui.views.AutoScroll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that moves to the next page every interval milliseconds once started, wrapping from
 * the last page to the first. A touch pauses the sliding until the finger is lifted.
 */
public class AutoScrollViewPager extends ViewPager {

    /**
     * Milliseconds, as interval is passed straight to postDelayed.
     */
    public static final int DEFAULT_INTERVAL = 1500;

    private long interval = DEFAULT_INTERVAL;
    private boolean isAutoScroll = false;
    private boolean isStoppedByTouch = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            // The task reposts itself only while the flag is set, so clearing the flag ends the
            // chain after the current run.
            if (isAutoScroll) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }

    public void startAutoScroll() {
        isAutoScroll = true;
        // Removing any pending run first keeps repeated starts from queuing several chains, which
        // would scroll more than once per interval.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        isAutoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    public boolean isAutoScroll() {
        return isAutoScroll;
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With no adapter or a single page there is nothing to move to.
        if (count <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        // Past the last page the pager jumps back to the first without animation: with 3 pages and
        // current item 2, next is 3, so item 0 is shown.
        if (next >= count) {
            setCurrentItem(0, false);
        } else {
            setCurrentItem(next, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // isStoppedByTouch records that this touch paused the scrolling, so lifting the finger
        // resumes it only if it was running when the touch began.
        if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
            isStoppedByTouch = true;
            stopAutoScroll();
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isStoppedByTouch) {
            isStoppedByTouch = false;
            startAutoScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag survives detaching, so a pager started before leaving the window starts again
        // on its return.
        if (isAutoScroll) {
            startAutoScroll();
        }
    }
}
