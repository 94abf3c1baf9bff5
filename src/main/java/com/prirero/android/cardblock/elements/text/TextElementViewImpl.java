/*
 * Builds the Android widget tree for a text card element from values that its presenter pushes in.
 * setupView hands the element's config to TextElementPresenterImpl, which calls the setters below,
 * and the setters only store values in fields. The first getView then creates a vertical
 * LinearLayout, applies the stored margin and, if text is enabled, adds a styled TextView. So
 * setupView must run before the first getView, and values set after that do not change the
 * container already built.
 */
package com.prirero.android.cardblock.elements.text;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.cardblock.elements.CardElementImpl;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.cardblock.elements.CardElementPosition;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.utils.ScreenUtils;

public class TextElementViewImpl extends CardElementImpl<TextElementConfig> implements TextElementContract.TextElementView {

    private PrireRoApplication prireRoApplication;
    private ThemeHelper themeHelper;
    private TextElementPresenterImpl textPresenter;
    private LinearLayout mainContainer;
    private TextElementStyleType textElementStyleType;
    private CardElementMargin cardElementMargin;
    private CardElementPosition textPosition;
    /**
     * Starts false, so unless the presenter enables text the container is returned with no child.
     */
    private boolean isTextEnabled;
    private String text;
    private int textSizeSp;
    private int textColor;
    /**
     * Stored but not read anywhere in this class.
     */
    private int backgroundColor;
    /**
     * Stays 0 unless the presenter sends a positive count, and addTextEventually reads 0 as no
     * limit.
     */
    private int maxNumOfLines;

    public TextElementViewImpl() {
        prireRoApplication = PrireRoApplication.getInstance();
        themeHelper = ThemeHelper.getInstance();
        // The presenter keeps a reference back to this view and drives it only through the
        // setters.
        textPresenter = new TextElementPresenterImpl(this);
    }

    @Override
    public void setupView() {
        textPresenter.setup(getCardElementConfig());
    }

    @Override
    public View getView() {

        // The container is built once and then reused. Later calls only detach it from its current
        // parent, because Android refuses to add a view that already has a parent to another
        // ViewGroup.
        if (null != mainContainer) {
            removeViewFromParentEventually();
        } else {
            // The margin step reads cardElementMargin, which only setupView fills, so calling
            // getView first would hit a null margin here.
            initContainer();
            setContainerMarginEventually();
            addTextEventually();
        }

        return mainContainer;
    }

    private void removeViewFromParentEventually() {
        if (mainContainer.getParent() != null) {
            ((ViewGroup) mainContainer.getParent()).removeView(mainContainer);
        }
    }

    @VisibleForTesting
    public void initContainer() {
        mainContainer = new LinearLayout(prireRoApplication);
        mainContainer.setId(R.id.cb_text_container);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
    }

    @VisibleForTesting
    public void setContainerMarginEventually() {
        // container layout
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each stored dp value goes through ScreenUtils.pxFromDp before becoming a layout margin;
        // with the presenter defaults every side gets the conversion of 8.
        containerLayoutParams.setMargins(
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getLeftMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getTopMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getRightMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getBottomMargin()));
        mainContainer.setLayoutParams(containerLayoutParams);
    }

    @VisibleForTesting
    public void addTextEventually() {
        if (isTextEnabled) {
            TextView textView = new TextView(prireRoApplication);
            textView.setId(R.id.cb_text_text);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(layoutParams);
            textView.setText(text);
            // TextView.setTextSize with a plain number uses sp units, which matches the
            // presenter's value, e.g. the default 14.
            textView.setTextSize(textSizeSp);
            textView.setTextColor(textColor);

            // by default number of lines is zero, but cannot be zero in real life
            if (maxNumOfLines > 0) {
                // Text past the limit is cut, and the last visible line ends in an ellipsis.
                textView.setMaxLines(maxNumOfLines);
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }

            // Each case sets the typeface style and then has ThemeHelper apply the event theme's
            // Regular font file with a weight from a Themer selector. BOLD and BOLD_ITALIC both
            // pass the Bold weight, ITALIC passes the Italic weight, and NORMAL and default pass
            // Regular.
            switch (textElementStyleType) {
                case NORMAL:
                    textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), textView);
                    break;
                case BOLD:
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), textView);
                    break;
                case ITALIC:
                    textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Italic.getWeight(), textView);
                    break;
                case BOLD_ITALIC:
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD_ITALIC);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), textView);
                    break;
                default:
                    textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), textView);
            }

            // START and END follow layout direction, so LEFT and RIGHT swap sides in right-to-left
            // locales; any position without its own case falls back to START.
            switch (textPosition) {
                case LEFT:
                    textView.setGravity(Gravity.START);
                    break;
                case CENTER:
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;
                case RIGHT:
                    textView.setGravity(Gravity.END);
                    break;
                default:
                    textView.setGravity(Gravity.START);
                    break;
            }

            // The TextView is added only when text is enabled, so a disabled element yields an
            // empty but still margined container.
            mainContainer.addView(textView);
        }
    }

    /**
     * This and the setters below only record values; addTextEventually and
     * setContainerMarginEventually read them when getView first builds the container.
     */
    @Override
    public void enableText() {
        isTextEnabled = true;
    }

    @Override
    public void disableText() {
        isTextEnabled = false;
    }

    @Override
    public void setText(@NonNull String text) {
        this.text = text;
    }

    @Override
    public void setAlignment(@NonNull CardElementPosition textPosition) {
        this.textPosition = textPosition;
    }

    @Override
    public void setSize(int textSizeSp) {
        this.textSizeSp = textSizeSp;
    }

    @Override
    public void setColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public void setStyle(@NonNull TextElementStyleType popStyle) {
        this.textElementStyleType = popStyle;
    }

    @Override
    public void setMaxNumOfLines(int maxNumOfLines) {
        this.maxNumOfLines = maxNumOfLines;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void setMargin(@NonNull CardElementMargin cardElementMargin) {
        this.cardElementMargin = cardElementMargin;
    }
}
