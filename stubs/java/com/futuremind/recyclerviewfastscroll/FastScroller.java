// Stand-in for recyclerview fastscroll's (com.futuremind.recyclerfastscroll) FastScroller, which is
// not served: a vertical bar with a handle; dragging the handle scrolls the RecyclerView to the
// matching position and shows the adapter's section title (SectionTitleProvider) in a bubble.
package com.futuremind.recyclerviewfastscroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Ties a drag handle on a vertical track to a RecyclerView. Scroll events move the handle, and
 * dragging the handle picks an adapter position from the touch height and shows the
 * SectionTitleProvider title in a bubble. This stub handles only vertical scrolling, while the
 * library also supports horizontal lists.
 */
public class FastScroller extends LinearLayout {

    private final TextView bubble;
    private final View handle;
    private final FrameLayout track;
    private RecyclerView recyclerView;
    private int handleColor = Color.GRAY;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);

        bubble = new TextView(context);
        bubble.setTextColor(Color.WHITE);
        bubble.setGravity(Gravity.CENTER);
        bubble.setPadding(dp(8), dp(4), dp(8), dp(4));
        bubble.setVisibility(INVISIBLE);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        track = new FrameLayout(context);
        handle = new View(context);
        track.addView(handle, new FrameLayout.LayoutParams(dp(6), dp(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        addView(track, new LayoutParams(dp(16), LayoutParams.MATCH_PARENT));
        applyHandleColor();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (!handle.isSelected()) {
                    int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                    float proportion = range > 0 ? rv.computeVerticalScrollOffset() / (float) range : 0f;
                    moveHandle(proportion);
                }
            }
        });
    }

    public void setHandleColor(int color) {
        this.handleColor = color;
        applyHandleColor();
    }

    private void applyHandleColor() {
        GradientDrawable handleShape = new GradientDrawable();
        handleShape.setCornerRadius(dp(3));
        handleShape.setColor(handleColor);
        handle.setBackground(handleShape);

        GradientDrawable bubbleShape = new GradientDrawable();
        bubbleShape.setCornerRadius(dp(12));
        // The bubble takes the handle color here. The library colors the bubble separately through
        // setBubbleColor.
        bubbleShape.setColor(handleColor);
        bubble.setBackground(bubbleShape);
    }

    private void moveHandle(float proportion) {
        float max = track.getHeight() - handle.getHeight();
        handle.setY(Math.max(0, Math.min(max, proportion * max)));
        bubble.setY(Math.max(0, handle.getY() + handle.getHeight() / 2f - bubble.getHeight() / 2f));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() < track.getX()) {
                    return false;
                }
                handle.setSelected(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                float height = track.getHeight();
                float proportion = height > 0 ? Math.max(0f, Math.min(1f, event.getY() / height)) : 0f;
                scrollTo(proportion);
                moveHandle(proportion);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollTo(float proportion) {
        int count = recyclerView.getAdapter().getItemCount();
        if (count == 0) {
            return;
        }
        int position = Math.min(count - 1, (int) (proportion * count));
        recyclerView.scrollToPosition(position);
        if (recyclerView.getAdapter() instanceof SectionTitleProvider) {
            String title = ((SectionTitleProvider) recyclerView.getAdapter()).getSectionTitle(position);
            bubble.setText(title);
            bubble.setVisibility(title == null || title.isEmpty() ? INVISIBLE : VISIBLE);
        }
    }
}
