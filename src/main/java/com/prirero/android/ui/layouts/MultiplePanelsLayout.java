/*
 * Outer sliding pane layout that holds a first navigation frame and a nested SecondSlidingPane,
 * and opens both panes once it is inflated. The parent's intercept decision is kept only when the
 * drag starts over the first frame and not over the second. If the nested pane is open and the
 * first frame holds a view tagged with_pager, only a narrow strip beside the menu counts. Touches
 * in the top toolbar band are declined, and slide listeners are wrapped so that an internal
 * listener also sees slide events.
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
import com.prirero.android.utils.PrireRoLog;

public class MultiplePanelsLayout extends SlidingPaneLayout {

    private static final String TAG = MultiplePanelsLayout.class.getSimpleName();

    public static final String WITH_PAGER_TAG = "with_pager";

    private RelativeLayout frame1;
    private RelativeLayout frame2;
    private SecondSlidingPane secondSlidingPane;

    public MultiplePanelsLayout(Context context) {
        this(context, null);
    }

    public MultiplePanelsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiplePanelsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean superRes = super.onInterceptTouchEvent(event);
        // shouldMoveFrame1 can cancel an intercept the superclass wanted, but it can never start
        // one.
        if (superRes && !shouldMoveFrame1((int) event.getX(), (int) event.getY())) {
            return false;
        }
        return superRes;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events whose y falls within the toolbar's height are declined here, so they never reach
        // the slide handling.
        if (isMainToolbarUnder((int) event.getY())) {
            return false;
        }
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            PrireRoLog.w(TAG, ex.getMessage());
            return false;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frame1 = findViewById(R.id.nav_container);
        frame2 = findViewById(R.id.frame2);
        secondSlidingPane = findViewById(R.id.sliding_pane_navs);
        // A fade colour of 0 is fully transparent, so the nested pane does not dim the content
        // when it slides.
        secondSlidingPane.setSliderFadeColor(0);

        openPane();
        secondSlidingPane.openPane();
    }

    private SlidingPaneLayout.SimplePanelSlideListener multiplePanelsListener = new SimplePanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            super.onPanelSlide(panel, slideOffset);
        }

        @Override
        public void onPanelOpened(View panel) {
            super.onPanelOpened(panel);
        }

        @Override
        public void onPanelClosed(View panel) {
            super.onPanelClosed(panel);
        }
    };

    @Override
    public void setPanelSlideListener(final PanelSlideListener listener) {
        if (listener == null) {
            // A null listener installs the internal listener on its own rather than clearing it.
            super.setPanelSlideListener(multiplePanelsListener);
        } else {
            super.setPanelSlideListener(new PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    multiplePanelsListener.onPanelSlide(panel, slideOffset);
                    listener.onPanelSlide(panel, slideOffset);
                }

                @Override
                public void onPanelOpened(View panel) {
                    // Open and close events go only to the caller's listener. Only slide events
                    // are shared with the internal listener.
                    listener.onPanelOpened(panel);
                }

                @Override
                public void onPanelClosed(View panel) {
                    listener.onPanelClosed(panel);
                }
            });
        }
    }

    private boolean shouldMoveFrame1(int x, int y) {
        // frame2 is tested at x minus the current menu width. For example, with a menu width of
        // 300 and x at 500, the test uses 200.
        if (isViewUnder(frame1, x, y) && !isViewUnder(frame2, (int)(x - getMenuWidth()), y)) {
            if (secondSlidingPane.isOpen()) {
                boolean frame1hasPager = frame1.findViewWithTag(WITH_PAGER_TAG) != null;
                if (frame1hasPager) {
                    float menuLessWidth = x - getMenuWidth();
                    // The touch counts only when it falls strictly between the menu edge and a
                    // point multi_panel_touch_area beyond it.
                    boolean isUnderFirstPanel = menuLessWidth > 0 && menuLessWidth < getResources().getDimension(R.dimen.multi_panel_touch_area);
                    return isUnderFirstPanel;
                }
                return true;
            } else {
                return true;
            }
        }
        return false;
    }

    private boolean isMainToolbarUnder(int y) {
        FrameLayout toolbar = findViewById(R.id.action_bar_height);
        // The toolbar is looked up again on each call, and only a band that starts at this
        // layout's top edge matches.
        return y >= 0 && y < toolbar.getHeight();
    }

    private boolean isViewUnder(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        return x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    private float getMenuWidth() {
        float menuWidth;
        // The offset is the full drawer size while this outer pane is open, and the smaller closed
        // margin otherwise.
        if (isOpen()) {
            menuWidth = getResources().getDimension(R.dimen.menudrawer_size);
        } else {
            menuWidth = getResources().getDimension(R.dimen.multi_panel_menu_close_margin);
        }
        return menuWidth;
    }
}
