/*
 * Translates a TextElementConfig into calls on a TextElementView, filling in a default wherever a
 * config value is missing or out of range. setup rejects a null config and then runs seven steps;
 * each step reads one config field and pushes one value to the view. The view only stores these
 * values and builds its widgets later. The defaults are gray text, 14 sp, NORMAL style, LEFT
 * alignment and 8 dp on each margin side. Max lines has no default and is left untouched when
 * absent.
 */
package com.prirero.android.cardblock.elements.text;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.cardblock.elements.CardElementPosition;
import com.prirero.android.helpers.ThemeHelper;

import timber.log.Timber;

public class TextElementPresenterImpl implements TextElementContract.TextElementPresenter {

    // defaults
    public static final String TEXT_DEFAULT_GRAY_COLOR = "#808080";
    public static final int TEXT_DEFAULT_SIZE_SP = 14;
    public static final CardElementPosition TEXT_DEFAULT_ALIGNMENT = CardElementPosition.LEFT;
    // defaults margins
    public static final int CONTAINER_LEFT_MARGIN_DP = 8;
    public static final int CONTAINER_TOP_MARGIN_DP = 8;
    public static final int CONTAINER_RIGHT_MARGIN_DP = 8;
    public static final int CONTAINER_BOTTOM_MARGIN_DP = 8;

    /**
     * Obtained once in the constructor and used only to parse the user's color string.
     */
    private ThemeHelper themeHelper;
    private TextElementContract.TextElementView textElementView;

    public TextElementPresenterImpl(@NonNull TextElementContract.TextElementView textElementView) {
        themeHelper = ThemeHelper.getInstance();
        // Fails fast with a NullPointerException carrying this message, so every later call can
        // use the view without a null check.
        this.textElementView = Preconditions.checkNotNull(textElementView, "TextElementView is NULL!");
    }

    @Override
    public void setup(@NonNull TextElementConfig cardElementConfig) {

        Preconditions.checkNotNull(cardElementConfig, "Text element config is NULL!");

        // All seven steps run before the view builds anything, because the view reads the stored
        // fields only when it first creates its widgets.
        setupText(cardElementConfig);
        setupTextSize(cardElementConfig);
        setupTextColor(cardElementConfig);
        setupTextStyle(cardElementConfig);
        setupTextMargin(cardElementConfig);
        setupTextAlignment(cardElementConfig);
        setupMaxLines(cardElementConfig);
    }

    @VisibleForTesting
    public void setupText(TextElementConfig cardElementConfig) {
        String text = cardElementConfig.getText();
        // Null and empty text both disable the element, so the view adds no TextView at all rather
        // than an empty one, and a warning is logged.
        if (text != null && !text.isEmpty()) {

            textElementView.enableText();
            textElementView.setText(text);
        } else {

            textElementView.disableText();
            showWarningLog("Block-Card: Text element configuration is missing, disable it");
        }
    }

    @VisibleForTesting
    public void setupTextSize(TextElementConfig cardElementConfig) {
        Integer popSize = cardElementConfig.getSize();
        // A zero or negative size counts as missing, e.g. 0 or -3 falls back to 14 sp.
        if (popSize != null && popSize > 0) {

            textElementView.setSize(popSize);
        } else {

            textElementView.setSize(TEXT_DEFAULT_SIZE_SP);
        }
    }

    @VisibleForTesting
    public void setupTextColor(TextElementConfig cardElementConfig) {
        String userColor = cardElementConfig.getColor();
        if (userColor != null && !userColor.isEmpty()) {
            // Gray is passed to ThemeHelper.parseColor as the fallback value, and the else branch
            // uses the same gray when no color string is given.
            textElementView.setColor(this.themeHelper.parseColor(userColor, Color.parseColor(TEXT_DEFAULT_GRAY_COLOR)));
        } else {

            textElementView.setColor(Color.parseColor(TEXT_DEFAULT_GRAY_COLOR));
        }
    }

    @VisibleForTesting
    public void setupTextStyle(TextElementConfig cardElementConfig) {
        String style = cardElementConfig.getStyle();
        if (style != null && !style.isEmpty()) {

            // Only a non-empty string reaches fromString; null and empty go straight to NORMAL.
            textElementView.setStyle(TextElementStyleType.fromString(style));
        } else {

            textElementView.setStyle(TextElementStyleType.NORMAL);
        }
    }

    @VisibleForTesting
    public void setupTextMargin(TextElementConfig cardElementConfig) {
        CardElementMargin backendMargin = cardElementConfig.getCardElementMargin();
        CardElementMargin defaultMargin;

        // default backend margin
        if(backendMargin != null) {

            if (backendMargin.getLeftMargin() == null) {
                backendMargin.setLeftMargin(CONTAINER_LEFT_MARGIN_DP);
            }

            if (backendMargin.getTopMargin() == null) {
                backendMargin.setTopMargin(CONTAINER_TOP_MARGIN_DP);
            }

            if (backendMargin.getRightMargin() == null) {
                backendMargin.setRightMargin(CONTAINER_RIGHT_MARGIN_DP);
            }

            if (backendMargin.getBottomMargin() == null) {
                backendMargin.setBottomMargin(CONTAINER_BOTTOM_MARGIN_DP);
            }
        } else {

            // With no margin at all, a new one with 8 dp on every side is built, so the view
            // always receives a margin whose four sides are set.
            defaultMargin = new CardElementMargin();
            defaultMargin.setLeftMargin(CONTAINER_LEFT_MARGIN_DP);
            defaultMargin.setTopMargin(CONTAINER_TOP_MARGIN_DP);
            defaultMargin.setRightMargin(CONTAINER_RIGHT_MARGIN_DP);
            defaultMargin.setBottomMargin(CONTAINER_BOTTOM_MARGIN_DP);

            backendMargin = defaultMargin;
        }

        textElementView.setMargin(backendMargin);
    }

    @VisibleForTesting
    public void setupTextAlignment(TextElementConfig cardElementConfig) {
        String alignment = cardElementConfig.getAlignment();
        if (alignment != null && !alignment.isEmpty()) {

            textElementView.setAlignment(CardElementPosition.fromString(alignment));
        } else {

            textElementView.setAlignment(TEXT_DEFAULT_ALIGNMENT);
        }
    }

    @VisibleForTesting
    public void setupMaxLines(TextElementConfig cardElementConfig) {
        Integer maxNumOfLines = cardElementConfig.getMaxNumOfLines();
        // There is no else branch: for null or a non-positive value nothing is sent, and the view
        // keeps its field at 0, which it treats as no line limit.
        if (maxNumOfLines != null && maxNumOfLines > 0) {

            textElementView.setMaxNumOfLines(maxNumOfLines);
        }
    }

    @VisibleForTesting
    public void showWarningLog(String log) {
        // Logs the message at warning level through Timber.
        Timber.w(log);
    }
}
