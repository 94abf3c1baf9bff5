/*
 * Builds an animated bar chart from a list of Chartable entries. show waits for the view's
 * measured width, then creates one hidden, colored bar per entry. animateBars adds the bars and
 * grows each one from zero to a height set by its absolute value relative to the largest value,
 * with the bars starting one after another. Both methods share the chartables and bars lists,
 * which stay matched by index, so animateBars must run only after show has filled them.
 */
package com.prirero.android.ui.views.voting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.VotingHelper;
import com.prirero.android.models.voting.Chartable;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends LinearLayout implements Chart {

    /**
     * Assigned inside the posted task, so animateBars reads the same list the bars were built
     * from.
     */
    private List<? extends Chartable> chartables;
    private List<View> bars = new ArrayList<>();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show(@NonNull List<? extends Chartable> chartables) {
        // With zero or one entry the method returns early, and any bars already shown stay in
        // place.
        if (chartables.size() <= 1) { // don't show graph if only one choice
            return;
        }

        final BarChart chart = this;
        // The work is queued on the UI message queue so that it can read the size measured in the
        // layout pass.
        this.post(() -> {
            chart.chartables = chartables;
            chart.removeAllViews();
            chart.bars.clear();

            // Each bar takes two units and each gap one unit. With 4 entries that is 4*2 + 3 = 11
            // units, so a width of 330 gives barWidth 30, 60 px bars and 30 px gaps. Any remainder
            // from the integer division stays unused.
            int barWidth = chart.getMeasuredWidth() / ((chartables.size() * 3) - 1); // every bar is 1/3 in weight and there are spaces between
            int color;

            for (int i = 0; i < chart.chartables.size(); i++) {
                Chartable chartable = chart.chartables.get(i);

                View bar = new View(chart.getContext());
                try {
                    // Any color string that Color.parseColor rejects falls back to the theme's
                    // primary color.
                    color = Color.parseColor(chartable.getColor());
                } catch (IllegalArgumentException e) {
                    color = Themer.getColorPrimary();
                }
                bar.setBackgroundColor(color);
                // The height starts at 1 px and the animator overwrites it. BOTTOM gravity makes
                // the bars grow upward from a shared baseline.
                LayoutParams params = new LayoutParams(2 * barWidth, 1);
                params.gravity = Gravity.BOTTOM;
                if (i != 0) {
                    params.leftMargin = barWidth;
                }
                bar.setLayoutParams(params);
                // The bar stays GONE until its animator starts, so the 1 px placeholder never
                // shows.
                bar.setVisibility(GONE);

                chart.bars.add(bar);
            }

            chart.animateBars();
        });
    }

    private void animateBars() {
        int highest = VotingHelper.findMaxAbsoluteValue(chartables);

        Interpolator interpolator = new DecelerateInterpolator();

        for (int i = 0; i < bars.size(); i++) {
            View bar = bars.get(i);

            // addView throws if the child already has a parent, so the bar is detached from any
            // earlier parent first.
            if (bar.getParent() != null) {
                ((ViewGroup) bar.getParent()).removeView(bar);
            }
            addView(bar);

            // The multiplication runs before the division so integer math keeps its precision. For
            // example, height 200, value 3 and highest 6 give 100. If highest is 0, the height is
            // 0.
            int height = Math.max(0, (highest > 0) ? (getMeasuredHeight() * chartables.get(i).getAbsoluteValue() / highest) : 0);
            // A 2 px minimum keeps bars for zero values visible as a thin line.
            if (height < 2) {
                height = 2;
            }
            int finalHeight = height;
            int finalI = i;
            bar.post(() -> {
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, finalHeight);

                valueAnimator.setInterpolator(interpolator);
                valueAnimator.setDuration(400);
                // Each bar starts 40 ms after the one before it, so bar index 2 starts at 80 ms.
                valueAnimator.setStartDelay(finalI * 40);
                valueAnimator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        bar.setVisibility(VISIBLE);
                    }
                });
                valueAnimator.addUpdateListener(animation -> {
                    // Each frame writes the animated height into the layout params and requests a
                    // new layout.
                    bar.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    bar.requestLayout();
                });
                valueAnimator.start();
            });
        }

    }
}
