/*
 * A text view styled as a tag chip: wrap-content size with a 5 dp right margin, centered 13 sp
 * text, white text by default, and the theme's regular font. Its background is a private mutated
 * copy of the shape_chip drawable, and the fill and stroke setters recolor that copy. The view
 * sets this background in init, before callers can recolor it.
 */
package com.prirero.android.cardblock.elements.tag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.prirero.android.R;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.utils.ScreenUtils;

public class TagView extends AppCompatTextView {
    private static final int TEXT_SIZE_SP = 13;
    private static final int SHAPE_STROKE_DP = 2;
    public static final int TAG_LEFT_MARGIN_DP = 0;
    private static final int TAG_TOP_MARGIN_DP = 0;
    public static final int TAG_RIGHT_MARGIN_DP = 5;
    private static final int TAG_BOTTOM_MARGIN_DP = 0;
    private ThemeHelper themeHelper;

    public TagView(Context context) {
        super(context);
        this.themeHelper = ThemeHelper.getInstance();

        init();
    }

    private void init() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ScreenUtils.pxFromDp(getContext(), TAG_LEFT_MARGIN_DP), ScreenUtils.pxFromDp(getContext(), TAG_TOP_MARGIN_DP), ScreenUtils.pxFromDp(getContext(), TAG_RIGHT_MARGIN_DP), ScreenUtils.pxFromDp(getContext(), TAG_BOTTOM_MARGIN_DP));
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER);
        // mutate() gives this chip its own drawable state, so recoloring one chip does not recolor
        // others built from the same resource.
        setBackground(getContext().getDrawable(R.drawable.shape_chip).mutate());
        setTextColor(Color.WHITE);
        setTextSize(TEXT_SIZE_SP);
        setThemeFont();
    }

    public void setTagBackgroundColor(int backgroundColor) {
        // The cast needs shape_chip to inflate to a GradientDrawable; any other drawable type
        // throws ClassCastException here and in setTagStrokeColor.
        GradientDrawable gradientDrawable = (GradientDrawable) getBackground();
        gradientDrawable.setColor(backgroundColor);
    }

    public void setTagStrokeColor(int backStrokeColor) {
        GradientDrawable gradientDrawable = (GradientDrawable) getBackground();
        // The width is 2 dp converted to pixels on each call, and the stroke color is replaced in
        // the same call.
        gradientDrawable.setStroke(ScreenUtils.pxFromDp(getContext(), SHAPE_STROKE_DP), backStrokeColor);
    }

    public void setTagTextColor(int tagTextColor) {
        setTextColor(tagTextColor);
    }

    private void setThemeFont() {
        // Uses the current event theme's regular font file and weight.
        themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), this);
    }
}
