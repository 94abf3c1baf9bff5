package com.prirero.android.cardblock.elements.carousel;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;
import com.prirero.android.helpers.ThemeHelper;

import timber.log.Timber;

/**
 * Maps a CarouselElementConfig onto the view. Defaults replace values that are missing, empty or
 * not positive.
 */
public class CarouselElementPresenterImpl implements CarouselElementContract.CarouselElementPresenter {

    public static final double DEFAULT_CHILD_WEIGHT = .5;
    public static final String CAROUSEL_TITLE_COLOR_DEFAULT = "#808080";
    public static final int CAROUSEL_TITLE_DEFAULT_FONT_SIZE_SP = 18;
    public static final TextElementStyleType CAROUSEL_TITLE_DEFAULT_FONT_STYLE = TextElementStyleType.BOLD;

    public static final String CAROUSEL_DETAIL_LABEL_COLOR_DEFAULT = "#808080";
    public static final int CAROUSEL_DETAIL_LABEL_SIZE_DEFAULT = 14;
    public static final TextElementStyleType CAROUSEL_DETAIL_LABEL_DEFAULT_FONT_STYLE = TextElementStyleType.NORMAL;

    public static final int CONTAINER_DEFAULT_TOP_MARGIN_DP = 8;
    public static final int CONTAINER_DEFAULT_LEFT_MARGIN_DP = 0;
    public static final int CONTAINER_DEFAULT_RIGHT_MARGIN_DP = 0;
    public static final int CONTAINER_DEFAULT_BOTTOM_MARGIN_DP = 8;

    private CarouselElementContract.CarouselElementView carouselElementView;
    private ThemeHelper themeHelper;

    public CarouselElementPresenterImpl(@NonNull CarouselElementContract.CarouselElementView view) {
        themeHelper = ThemeHelper.getInstance();
        carouselElementView = Preconditions.checkNotNull(view, "Carousel view is NULL!");
    }

    /**
     * A null config fails here with a NullPointerException before anything reaches the view. Child
     * weight and height are sent before setChilds. Keep that order when rearranging steps.
     */
    @Override
    public void setup(@NonNull CarouselElementConfig config) {
        Preconditions.checkNotNull(config, "Carousel config is NULL!");
        setupTitle(config);
        setupTitleSize(config);
        setupTitleColor(config);
        setupTitleTextStyle(config);
        setupChildsWeight(config);
        setupChildsHeight(config);
        setupDetail(config);
        setupChilds(config);
        setupMargin(config);
    }

    @VisibleForTesting
    public void setupTitle(CarouselElementConfig config) {
        String title = config.getTitle();
        if (title != null && !title.isEmpty()) {
            carouselElementView.enableTitle();
            carouselElementView.setTitle(title);
        } else {
            // A missing or empty title hides the title and logs a warning instead of failing.
            carouselElementView.disableTitle();
            showWarningLog("Block-Card: Carousel title configuration is missing, disable it");
        }
    }

    @VisibleForTesting
    public void setupTitleSize(CarouselElementConfig config) {
        Integer size = config.getTitleSize();
        // A null, zero or negative size falls back to 18.
        if (size != null && size > 0) {
            carouselElementView.setTitleFontSize(size);
        } else {
            carouselElementView.setTitleFontSize(CAROUSEL_TITLE_DEFAULT_FONT_SIZE_SP);
        }
    }

    @VisibleForTesting
    public void setupTitleColor(CarouselElementConfig config) {
        String color = config.getTitleColor();
        // A null or empty color skips themeHelper and uses the default gray directly.
        if (color != null && !color.isEmpty()) {
            carouselElementView.setTitleColor(themeHelper.parseColor(color, Color.parseColor(CAROUSEL_TITLE_COLOR_DEFAULT)));
        } else {
            carouselElementView.setTitleColor(Color.parseColor(CAROUSEL_TITLE_COLOR_DEFAULT));
        }
    }

    @VisibleForTesting
    public void setupTitleTextStyle(CarouselElementConfig config) {
        String style = config.getTitleStyle();
        if (style != null && !style.isEmpty()) {
            carouselElementView.setTitleFontStyle(TextElementStyleType.fromString(style));
        } else {
            carouselElementView.setTitleFontStyle(CAROUSEL_TITLE_DEFAULT_FONT_STYLE);
        }
    }

    @VisibleForTesting
    public void setupChildsWeight(CarouselElementConfig config) {
        Double weight = config.getCardWeight();
        // A null, zero or negative weight falls back to 0.5.
        if (weight == null || weight <= 0) {
            carouselElementView.setChildWeight(DEFAULT_CHILD_WEIGHT);
        } else {
            carouselElementView.setChildWeight(weight);
        }
    }

    @VisibleForTesting
    public void setupChildsHeight(CarouselElementConfig config) {
        Integer height = config.getCardHeight();
        // Nothing is sent for a missing or non-positive height. The view keeps its current height,
        // and the adapter wraps content while its height stays 0.
        if (height != null && height > 0) {
            carouselElementView.setChildHeight(height);
        }
    }

    @VisibleForTesting
    public void setupDetail(CarouselElementConfig config) {
        CarouselElementDetailImpl detail = config.getDetail();
        // Without a detail block the whole detail area is hidden. When it is present, each field
        // below is defaulted on its own.
        if (detail == null) {
            carouselElementView.disableDetail();
        } else {
            carouselElementView.enableDetail();
            setupDetailLabel(detail);
            setupDetailLabelColor(detail);
            setupDetailLabelSize(detail);
            setupDetailLabelStyle(detail);
            setupDetailAction(detail);
        }
    }

    @VisibleForTesting
    public void setupDetailLabel(CarouselElementContract.CarouselDetail detail) {
        // Unlike the other fields, a null or empty label has no default. The view's label is left
        // as it was.
        if (detail.getLabel() != null && !detail.getLabel().isEmpty()) {
            carouselElementView.setDetailLabel(detail.getLabel());
        }
    }

    @VisibleForTesting
    public void setupDetailLabelColor(CarouselElementContract.CarouselDetail detail) {
        if (detail.getLabelColor() != null && !detail.getLabelColor().isEmpty()) {
            carouselElementView.setDetailLabelColor(themeHelper.parseColor(detail.getLabelColor(), Color.parseColor(CAROUSEL_DETAIL_LABEL_COLOR_DEFAULT)));
        } else {
            carouselElementView.setDetailLabelColor(Color.parseColor(CAROUSEL_DETAIL_LABEL_COLOR_DEFAULT));
        }
    }

    @VisibleForTesting
    public void setupDetailLabelSize(CarouselElementContract.CarouselDetail detail) {
        // A size of 0 or less falls back to 14.
        if (detail.getLabelSize() >= 1) {
            carouselElementView.setDetailLabelFontSize(detail.getLabelSize());
        } else {
            carouselElementView.setDetailLabelFontSize(CAROUSEL_DETAIL_LABEL_SIZE_DEFAULT);
        }
    }

    @VisibleForTesting
    public void setupDetailLabelStyle(CarouselElementContract.CarouselDetail detail) {
        if (detail.getLabelStyle() != null) {
            carouselElementView.setDetailLabelFontStyle(detail.getLabelStyle());
        } else {
            carouselElementView.setDetailLabelFontStyle(CAROUSEL_DETAIL_LABEL_DEFAULT_FONT_STYLE);
        }
    }

    @VisibleForTesting
    public void setupDetailAction(CarouselElementContract.CarouselDetail detail) {
        // A detail without an action stays visible, but its action is disabled.
        if (detail.getDetailAction() != null) {
            carouselElementView.enableDetailAction();
            carouselElementView.setDetailAction(detail.getDetailAction());
        } else {
            carouselElementView.disableDetailAction();
        }
    }

    @VisibleForTesting
    public void setupChilds(CarouselElementConfig config) {
        // A null or empty child list hides the pager and logs a warning. An empty pager is never
        // shown.
        if (config.getCardBlockInfos() != null && !config.getCardBlockInfos().isEmpty()) {
            carouselElementView.enablePagerContainer();
            carouselElementView.setChilds(config.getCardBlockInfos());
        } else {
            carouselElementView.disablePagerContainer();
            showWarningLog("Block-Card: Carousel elements configuration is missing, disable it");
        }
    }

    @VisibleForTesting
    public void setupMargin(CarouselElementConfig config) {
        // The config's own margin object is changed in place. Its null sides are filled with
        // defaults and keep them after setup. The defaults are 8 dp top and bottom and 0 dp left
        // and right.
        CardElementMargin cardElementMargin = config.getCardElementMargin();
        if (cardElementMargin != null) {
            if (cardElementMargin.getLeftMargin() == null) {
                cardElementMargin.setLeftMargin(CONTAINER_DEFAULT_LEFT_MARGIN_DP);
            }
            if (cardElementMargin.getTopMargin() == null) {
                cardElementMargin.setTopMargin(CONTAINER_DEFAULT_TOP_MARGIN_DP);
            }
            if (cardElementMargin.getRightMargin() == null) {
                cardElementMargin.setRightMargin(CONTAINER_DEFAULT_RIGHT_MARGIN_DP);
            }
            if (cardElementMargin.getBottomMargin() == null) {
                cardElementMargin.setBottomMargin(CONTAINER_DEFAULT_BOTTOM_MARGIN_DP);
            }
        } else {
            cardElementMargin = new CardElementMargin();
            cardElementMargin.setLeftMargin(CONTAINER_DEFAULT_LEFT_MARGIN_DP);
            cardElementMargin.setTopMargin(CONTAINER_DEFAULT_TOP_MARGIN_DP);
            cardElementMargin.setRightMargin(CONTAINER_DEFAULT_RIGHT_MARGIN_DP);
            cardElementMargin.setBottomMargin(CONTAINER_DEFAULT_BOTTOM_MARGIN_DP);
        }

        carouselElementView.setMargin(cardElementMargin);
    }

    @VisibleForTesting
    public void showWarningLog(String message) {
        Timber.w(message);
    }
}
