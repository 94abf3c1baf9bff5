/*
 * Draws a filled red right triangle in the view's top-right corner, with its legs along the top
 * and right edges and its slanted side running from the top center down to the right edge.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TriangleShapeView extends View {

    public TriangleShapeView(Context context) {
        super(context);
    }

    public TriangleShapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public TriangleShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Half the width sets both leg lengths; a width of 100 gives the points (50,0), (100,0)
        // and (100,50), while an odd width such as 101 still gives 50, so the triangle ends at x
        // 100.
        int mSideWidth = getWidth() / 2;
        Path path = new Path();

        path.moveTo(mSideWidth,0);
        path.lineTo(mSideWidth * 2, 0);
        path.lineTo(mSideWidth * 2, mSideWidth);
        path.lineTo(mSideWidth, 0 );
        path.close();

        Paint paint = new Paint();
        paint.setColor(Color.RED);

        canvas.drawPath(path, paint);
    }

}
