package com.prirero.android.cardblock.elements.divider;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.helpers.ThemeHelper;

import timber.log.Timber;

/**
 * Presenter layer for {@link DividerElementContract}
 * <br/>
 * Responsible for handling the business logic
 * invoked by the view i.e {@link DividerElementContract.DividerElementView} when the view is in centre stage
 */
public class DividerElementPresenterImpl implements DividerElementContract.DividerPresenter {
    /**
     * Used both when the colour is missing and as the fallback handed to ThemeHelper.parseColor,
     * so a configured colour never leaves the view uncoloured.
     */
    public static final String DIVIDER_DEFAULT_COLOR = "#808080";
    public static final int DIVIDER_DEFAULT_THICKNESS = 1;

    /**
     * Margins are in dp. Each side's default applies only to a side the config leaves null.
     */
    public static final int DIVIDER_MARGIN_LEFT_DP = 8;
    public static final int DIVIDER_MARGIN_TOP_DP = 8;
    public static final int DIVIDER_MARGIN_RIGHT_DP = 8;
    public static final int DIVIDER_MARGIN_BOTTOM_DP = 8;

    // View layer reference
    private DividerElementContract.DividerElementView dividerElementView;

    /**
     * Taken from the singleton when the presenter is built. setThemeHelper can swap it, and must
     * do so before setup for the swap to take effect.
     */
    private ThemeHelper themeHelper = ThemeHelper.getInstance();

    /**
     * Constructor
     *
     * @param dividerElementView View layer reference
     */
    public DividerElementPresenterImpl(@NonNull DividerElementContract.DividerElementView dividerElementView) {
        Preconditions.checkNotNull(dividerElementView, "DividerView is NULL!");
        this.dividerElementView = dividerElementView;
    }

    /**
     * Configure the divider by providing backgroundColor, thickness and margin.
     * This is invoked by the View layer
     *
     * @param dividerElementConfig Configuration object to configure Divider element
     */
    @Override
    public void setup(@NonNull DividerElementConfig dividerElementConfig) {
        Preconditions.checkNotNull(dividerElementConfig, "Divider config is NULL!");
        // The three steps are independent of each other. All of them only cache values on the
        // view, so they must run before the view builds its divider.
        setDividerColor(dividerElementConfig);
        setDividerThickness(dividerElementConfig);
        setDividerMargin(dividerElementConfig);
    }

    /**
     * Configure Divider Text Box's background color
     *
     * @param dividerElementConfig Configuration object
     */
    @VisibleForTesting
    public void setDividerColor(DividerElementConfig dividerElementConfig) {
        String color = dividerElementConfig.getColor();

        // Missing or empty falls back to the default with a warning. A non-empty value goes to
        // parseColor with the same default, and no warning is logged here.
        if (color == null || color.isEmpty()) {
            dividerElementView.setBackgroundColor(Color.parseColor(DIVIDER_DEFAULT_COLOR));
            showWarningLog("Block-Card: Divider color configuration is missing, set default value");
            return;
        }

        int backgroundColor = themeHelper.parseColor(color, Color.parseColor(DIVIDER_DEFAULT_COLOR));
        dividerElementView.setBackgroundColor(backgroundColor);
    }

    /**
     * Configure Divider text box's thickness
     *
     * @param dividerElementConfig Configuration object
     */
    @VisibleForTesting
    public void setDividerThickness(DividerElementConfig dividerElementConfig) {
        Integer thickness = dividerElementConfig.getThickness();
        // Zero or negative counts as missing, so the divider is never thinner than 1 dp.
        if (thickness == null || thickness <= 0) {
            dividerElementView.setThickness(DIVIDER_DEFAULT_THICKNESS);
            showWarningLog("Block-Card: Divider thickness configuration is missing, set default value");
            return;
        }
        dividerElementView.setThickness(thickness);
    }

    /**
     * Configure Divider-view's margin by providing margin left, top, right, bottom
     *
     * @param dividerElementConfig Configuration object
     */
    @VisibleForTesting
    public void setDividerMargin(DividerElementConfig dividerElementConfig) {
        CardElementMargin cardElementMargin = dividerElementConfig.getCardElementMargin();

        // Explicit values, including 0, are kept and only null sides are filled. The config's own
        // margin object is changed in place, so it keeps these defaults afterwards.
        if (cardElementMargin != null) {
            if (cardElementMargin.getLeftMargin() == null) {
                cardElementMargin.setLeftMargin(DIVIDER_MARGIN_LEFT_DP);
            }
            if (cardElementMargin.getTopMargin() == null) {
                cardElementMargin.setTopMargin(DIVIDER_MARGIN_TOP_DP);
            }
            if (cardElementMargin.getRightMargin() == null) {
                cardElementMargin.setRightMargin(DIVIDER_MARGIN_RIGHT_DP);
            }
            if (cardElementMargin.getBottomMargin() == null) {
                cardElementMargin.setBottomMargin(DIVIDER_MARGIN_BOTTOM_DP);
            }
        } else {
            // With no margin configured, all four sides get 8 dp.
            cardElementMargin = new CardElementMargin();
            cardElementMargin.setLeftMargin(DIVIDER_MARGIN_LEFT_DP);
            cardElementMargin.setTopMargin(DIVIDER_MARGIN_TOP_DP);
            cardElementMargin.setRightMargin(DIVIDER_MARGIN_RIGHT_DP);
            cardElementMargin.setBottomMargin(DIVIDER_MARGIN_BOTTOM_DP);
        }
        dividerElementView.setMargin(cardElementMargin);
    }

    /**
     * Display warning messages
     *
     * @param message warning message to log
     */
    @VisibleForTesting
    public void showWarningLog(String message) {
        Timber.w(message);
    }

    @VisibleForTesting
    public void setThemeHelper(ThemeHelper themeHelper) {
        this.themeHelper = themeHelper;
    }
}
