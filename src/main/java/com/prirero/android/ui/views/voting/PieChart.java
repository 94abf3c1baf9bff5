/*
 * Draws a ring-shaped pie chart. Each entry becomes a PieSlice child view, and all slices are
 * stacked in the same centered square. Each slice draws its filled wedge, then a border, then an
 * inner wedge in the background color that hides the center. show waits for the measured size,
 * builds the shared outer and inner rectangles, gets angles and colors from getSliceData, and
 * fades the slices in one after another. The paints take backgroundColor in init, so a constructor
 * must set that color before it calls init.
 */
package com.prirero.android.ui.views.voting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.prirero.android.helpers.Themer;
import com.prirero.android.models.voting.Chartable;

import java.util.List;

/**
 * This pie chart expects to be drawn over a background of equal color
 * so that the pies appear as rings instead of circles.
 */
public class PieChart extends RelativeLayout implements Chart {

    /**
     * A square frame shared by every slice. It is inset by half the stroke width so the border is
     * not clipped at the view edge.
     */
    private RectF slices;
    private RectF innerRadius;
    private Paint slicePaint;
    /**
     * 2 dp converted to pixels for the current screen density.
     */
    private final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
            getResources().getDisplayMetrics());
    /**
     * The ring's thickness as a fraction of half the square's side. The inner rectangle is inset
     * by this much on every side.
     */
    public static final float SLICE_FILL_PERCENTAGE = 0.75F;
    private Paint borderPaint;
    private Paint innerPaint;
    /**
     * Filled by getSliceData: one row per entry holding sweep, start and color.
     */
    private float[][] sliceData;

    private List<? extends Chartable> chartables;
    /**
     * White unless the two-argument constructor supplies another color. The border and inner
     * paints take this color.
     */
    private int backgroundColor = Color.WHITE;

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, int backgroundColor) {
        super(context);
        this.backgroundColor = backgroundColor;
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        slicePaint.setStyle(Paint.Style.FILL);
        slicePaint.setStrokeWidth(strokeWidth);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        // The border is drawn in the background color, so it shows as a thin gap between
        // neighbouring wedges.
        borderPaint.setColor(backgroundColor);

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setColor(backgroundColor);
    }

    @Override
    public void show(@NonNull final List<? extends Chartable> chartables) {
        // Too few entries returns before removeAllViews, so earlier slices stay shown.
        if (chartables == null || chartables.size() <= 1) { // don't show graph if only one or no choices
            return;
        }
        // Old slices are removed at once, and the new ones are added later in the posted task.
        this.removeAllViews();

        this.post(() -> {
            PieChart chart = PieChart.this;
            chart.chartables = chartables;

            // use the smaller of width and height so the chart fits
            final int measuredSize = (chart.getMeasuredWidth() < chart.getMeasuredHeight())
                    ? chart.getMeasuredWidth() : chart.getMeasuredHeight();

            // every slice is drawn growing from the center
            // there is a round rect in the middle to hide the common center
            // the circle we will draw
            float outerRadius = (measuredSize / 2) * SLICE_FILL_PERCENTAGE;
            // Example: a 400 px square at a density of 1 gives strokeWidth 2 and a frame from 1 to
            // 399. outerRadius is then 200*0.75 = 150, so the inner rectangle spans 151 to 249, a
            // hole of radius 49.
            chart.slices = new RectF(chart.strokeWidth / 2, chart.strokeWidth / 2,
                    measuredSize - chart.strokeWidth / 2, measuredSize - chart.strokeWidth / 2);
            chart.innerRadius = new RectF(chart.slices.left + outerRadius, chart.slices.top + outerRadius,
                    chart.slices.right - outerRadius, chart.slices.bottom - outerRadius);

            chart.sliceData = getSliceData();

            // One params object is shared by every slice, so all slices fill the same centered
            // square.
            LayoutParams params = new LayoutParams(measuredSize, measuredSize);
            // -1 is the value of RelativeLayout.TRUE and turns the rule on.
            params.addRule(CENTER_IN_PARENT, -1);

            for (int i = 0; i < chart.sliceData.length; i++) {
                // The shared paint is recolored and then copied for each slice, so each slice
                // keeps its own color.
                chart.slicePaint.setColor((int) chart.sliceData[i][2]);

                // Canvas angles start at three o'clock, so subtracting 90 makes the first slice
                // start at twelve o'clock.
                PieSlice slice = new PieSlice(chart.getContext(), chart.sliceData[i][1] - 90,
                        chart.sliceData[i][0], chart.slices, new Paint(chart.slicePaint),
                        chart.innerRadius, chart.borderPaint, chart.innerPaint);
                slice.setLayoutParams(params);
                // Slices start fully transparent and fade in over 400 ms, each 40 ms after the one
                // before it.
                slice.setAlpha(0);
                chart.addView(slice);

                slice.animate()
                        .alpha(1)
                        .setDuration(400)
                        .setStartDelay(i * 40);
            }
        });
    }

    /**
     * @return a float array with a row for every slice and three columns: first is the angle, the second is the starting point
     * and the last one is the color of the slice
     */
    private float[][] getSliceData() {
        float[][] result = new float[chartables.size()][3];

        // Despite its name, max holds the sum of all absolute values. Each slice's angle is its
        // share of 360.
        float max = 0;
        for (Chartable chartable : chartables) {
            max += chartable.getAbsoluteValue();
        }

        float startingPoint = 0;

        for (int i = 0; i < result.length; i++) {
            // Example: values 1 and 3 give a total of 4, so the angles are 90 and 270 and the
            // start points are 0 and 90.
            float angle = ((chartables.get(i).getAbsoluteValue() / max) * 360);
            result[i][0] = angle;
            result[i][1] = startingPoint;

            int color;
            try {
                color = Color.parseColor(chartables.get(i).getColor());
            } catch (IllegalArgumentException e) {
                color = Themer.getColorPrimary();
            }
            // The ARGB color int is kept in a float column and cast back to int when drawn.
            result[i][2] = color;

            startingPoint += angle;
        }

        return result;
    }

    /**
     * A full-size view that draws one wedge. Every slice of a chart shares the same frame, inner
     * rectangle, border paint and inner paint.
     */
    private class PieSlice extends View {

        private final float startAngle;
        private final float sweep;
        private final RectF frame;
        private final Paint slicePaint;
        private final RectF innerRadius;
        private final Paint borderPaint;
        private final Paint clipPaint;

        public PieSlice(Context context, float startAngle, float sweep, RectF frame, Paint slicePaint,
                        RectF innerRadius, Paint borderPaint, Paint clipPaint) {
            super(context);
            this.startAngle = startAngle;
            this.sweep = sweep;
            this.frame = frame;
            this.slicePaint = slicePaint;
            this.innerRadius = innerRadius;
            this.borderPaint = borderPaint;
            this.clipPaint = clipPaint;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The order matters: wedge fill, then the separating border, then the inner wedge in
            // the background color. The inner wedge starts 1 degree earlier to cover the seam at
            // the slice's start edge.
            canvas.drawArc(frame, startAngle, sweep, true, slicePaint);
            canvas.drawArc(frame, startAngle, sweep, true, borderPaint);
            canvas.drawArc(innerRadius, startAngle - 1, sweep + 1, true, clipPaint);
        }
    }
}
