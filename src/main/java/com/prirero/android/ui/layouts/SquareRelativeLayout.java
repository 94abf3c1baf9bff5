/*
 * RelativeLayout that passes its width spec as both the width and the height spec when measuring,
 * so the layout comes out as tall as it is wide.
 */
package com.prirero.android.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }


    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any height constraint from the parent is ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
