package com.prirero.android.cardblock.elements.image;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.graphics.ColorUtils;

import com.google.common.base.Preconditions;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;
import com.prirero.android.helpers.ThemeHelper;

import timber.log.Timber;

/**
 * Presenter layer for {@link ImageElementContract}
 * <br/>
 * Responsible for handling the business logic
 * invoked by the view i.e {@link ImageElementContract.ImageElementView} when the view is in centre stage
 */
public class ImageElementPresenterImpl implements ImageElementContract.ImageElementPresenter {

    public static final String IMAGE_OVERLAY_COLOR_DEFAULT = "#000000";
    /**
     * Turned into an alpha of 127, because 0.5 × 255 = 127.5 and the cast truncates it.
     */
    public static final float IMAGE_OVERLAY_OPACITY_DEFAULT = 0.50f;
    public static final String IMAGE_TITLE_COLOR_DEFAULT = "#FFFFFF";
    public static final int IMAGE_TITLE_DEFAULT_FONT_SIZE_SP = 24;
    /**
     * Any zero or negative maximum from the config is replaced by this value.
     */
    public static final int IMAGE_TITLE_TEXT_MAX_LINES_DEFAULT = 0;

    public static final String IMAGE_SUBTITLE_COLOR_DEFAULT = "#FFFFFF";
    public static final int IMAGE_SUBTITLE_DEFAULT_FONT_SIZE_SP = 14;

    public static final int IMAGE_HEIGHT_DEFAULT_DP = 100;
    public static final int IMAGE_WIDTH_DEFAULT_DP = 100;

    public static final int IMAGE_DEFAULT_LEFT_MARGIN_DP = 0;
    public static final int IMAGE_DEFAULT_TOP_MARGIN_DP = 8;
    public static final int IMAGE_DEFAULT_RIGHT_MARGIN_DP = 0;
    public static final int IMAGE_DEFAULT_BOTTOM_MARGIN_DP = 8;


    public static final TextElementStyleType IMAGE_TITLE_DEFAULT_FONT_STYLE = TextElementStyleType.BOLD;
    public static final TextElementStyleType IMAGE_SUBTITLE_DEFAULT_FONT_STYLE = TextElementStyleType.NORMAL;

    // view layer reference
    private ImageElementContract.ImageElementView imageElementView;
    private ThemeHelper themeHelper = ThemeHelper.getInstance();

    /**
     * Constructor
     *
     * @param imageElementView View layer reference
     */
    public ImageElementPresenterImpl(@NonNull ImageElementContract.ImageElementView imageElementView) {
        Preconditions.checkNotNull(imageElementView, "ImageElementView is NULL!");
        this.imageElementView = imageElementView;
    }

    /**
     * Configure the image element by providing information within the 'Image Configuration'
     * This is invoked by the View layer
     *
     * @param imageConfig Configuration object to configure Image element
     */
    @Override
    public void setup(@NonNull ImageElementConfig imageConfig) {
        // Each step reads its own fields and sets only its own part of the view. A missing image
        // source therefore does not stop the overlay steps below from running.
        Preconditions.checkNotNull(imageConfig, "Block-Card: Image configuration is NULL!");
        setupImage(imageConfig);
        setupOverlayTitleText(imageConfig);
        setupOverlayTitleColor(imageConfig);
        setupOverlayTitleSize(imageConfig);
        setupOverlayTitleTextStyle(imageConfig);
        setupOverlayTitleMaxNumOfLines(imageConfig);
        setupOverlaySubtitleText(imageConfig);
        setupOverlaySubtitleSize(imageConfig);
        setupOverlaySubtitleColor(imageConfig);
        setupOverlaySubtitleTextStyle(imageConfig);
        setupOverlayColorAndOpacity(imageConfig);
    }

    /**
     * Configure image-view to its attributes variable
     * <br/>
     * Attributes: imageUrl, height, width, corner radius and margins
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupImage(ImageElementConfig imageConfig) {
        setupImageUrl(imageConfig);
        setupImageHeight(imageConfig);
        setupImageWidth(imageConfig);
        setupImageCornerRadius(imageConfig);
        setImageMargin(imageConfig);
    }

    /**
     * Configure image-view's source URL
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupImageUrl(ImageElementConfig imageConfig) {
        String urlImage = imageConfig.getUrl();
        if (urlImage == null || urlImage.isEmpty()) {
            // Only the image source logs a warning when missing. The other fields fall back
            // silently.
            imageElementView.disableImage();
            showWarningLog("Block-Card: Image src configuration is empty or missing!");
            return;
        }
        imageElementView.enableImage();
        imageElementView.setImageSrc(urlImage);
    }

    /**
     * Configure image-view's Height attribute variable
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupImageHeight(ImageElementConfig imageConfig) {
        Integer height = imageConfig.getHeight();
        // Zero or negative counts as missing and becomes the 100 dp default.
        if (height == null || height <= 0) {
            imageElementView.setImageHeight(IMAGE_HEIGHT_DEFAULT_DP);
            return;
        }
        imageElementView.setImageHeight(height);
    }

    /**
     * Configure image-view's Width attribute variable
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupImageWidth(ImageElementConfig imageConfig) {
        Integer width = imageConfig.getWidth();
        if (width == null || width <= 0) {
            imageElementView.setImageWidth(IMAGE_WIDTH_DEFAULT_DP);
            return;
        }
        imageElementView.setImageWidth(width);
    }

    /**
     * Configure image-view's Border-Radius attribute variable
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupImageCornerRadius(ImageElementConfig imageConfig) {
        Integer cornerRadius = imageConfig.getCornerRadius();
        // No call is made when the radius is missing or non-positive, so the view keeps whatever
        // radius it already has.
        if (cornerRadius == null || cornerRadius <= 0) {
            return;
        }
        imageElementView.setImageCornerRadius(cornerRadius);
    }

    /**
     * Configure image-view's title text
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupOverlayTitleText(ImageElementConfig imageConfig) {
        String titleText = imageConfig.getTitle();
        if (titleText == null || titleText.isEmpty()) {
            imageElementView.disableOverlayTitle();
            return;
        }
        // Enabled explicitly so that a view earlier disabled by an empty title shows again.
        imageElementView.enableOverlayTitle();
        imageElementView.setOverlayTitle(titleText);
    }

    /**
     * Configure image-view's title font color
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupOverlayTitleColor(ImageElementConfig imageConfig) {
        String titleColor = imageConfig.getTitleColor();
        if (titleColor == null || titleColor.isEmpty()) {
            imageElementView.setOverlayTitleFontColor(Color.parseColor(IMAGE_TITLE_COLOR_DEFAULT));
            return;
        }

        // A non-empty colour is parsed with the white default as fallback.
        int color = themeHelper.parseColor(titleColor, Color.parseColor(IMAGE_TITLE_COLOR_DEFAULT));
        imageElementView.setOverlayTitleFontColor(color);
    }

    /**
     * Configure image-view's title font size
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupOverlayTitleSize(ImageElementConfig imageConfig) {
        Integer titleSize = imageConfig.getTitleSize();
        if (titleSize == null || titleSize <= 0) {
            imageElementView.setOverlayTitleFontSize(IMAGE_TITLE_DEFAULT_FONT_SIZE_SP);
            return;
        }
        imageElementView.setOverlayTitleFontSize(titleSize);
    }

    /**
     * Configure image-view's title font-style,
     * <br/>
     * Possibilities are: {@link com.prirero.android.cardblock.elements.text.TextElementStyleType}
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupOverlayTitleTextStyle(ImageElementConfig imageConfig) {
        String titleStyle = imageConfig.getTitleStyle();
        if (titleStyle == null || titleStyle.isEmpty()) {
            imageElementView.setOverlayTitleFontStyle(IMAGE_TITLE_DEFAULT_FONT_STYLE);
            return;
        }

        // Only a non-empty name reaches fromString. Null and empty get BOLD.
        imageElementView.setOverlayTitleFontStyle(TextElementStyleType.fromString(titleStyle));
    }

    /**
     * Configure image-view's title font's maximum line
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupOverlayTitleMaxNumOfLines(ImageElementConfig imageConfig) {
        Integer maxLines = imageConfig.getTitleMaxLines();
        // Zero or negative becomes IMAGE_TITLE_TEXT_MAX_LINES_DEFAULT.
        if (maxLines == null || maxLines <= 0) {
            imageElementView.setOverlayTitleMaxNumOfLines(IMAGE_TITLE_TEXT_MAX_LINES_DEFAULT);
            return;
        }
        imageElementView.setOverlayTitleMaxNumOfLines(maxLines);
    }

    /**
     * Configure image-view's sub-title
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupOverlaySubtitleText(ImageElementConfig imageConfig) {
        String subTitle = imageConfig.getSubtitle();
        if (subTitle == null || subTitle.isEmpty()) {
            imageElementView.disableOverlaySubtitle();
            return;
        }
        imageElementView.enableOverlaySubtitle();
        imageElementView.setOverlaySubtitle(subTitle);
    }

    /**
     * Configure image-view's sub-title font color
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupOverlaySubtitleColor(ImageElementConfig imageConfig) {
        String subTitleColor = imageConfig.getSubtitleColor();
        if (subTitleColor == null || subTitleColor.isEmpty()) {
            imageElementView.setOverlaySubtitleFontColor(Color.parseColor(IMAGE_SUBTITLE_COLOR_DEFAULT));
            return;
        }

        int color = themeHelper.parseColor(subTitleColor, Color.parseColor(IMAGE_SUBTITLE_COLOR_DEFAULT));
        imageElementView.setOverlaySubtitleFontColor(color);
    }


    /**
     * Configure image-view's sub-title font-size
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupOverlaySubtitleSize(ImageElementConfig imageConfig) {
        Integer titleSize = imageConfig.getSubtitleSize();
        if (titleSize == null || titleSize <= 0) {
            imageElementView.setOverlaySubtitleFontSize(IMAGE_SUBTITLE_DEFAULT_FONT_SIZE_SP);
            return;
        }
        imageElementView.setOverlaySubtitleFontSize(titleSize);
    }

    /**
     * Configure Image View's Margin
     * left, top, right, bottom
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setImageMargin(ImageElementConfig imageConfig) {
        CardElementMargin definedCardElementMargin = imageConfig.getCardElementMargin();
        // Both names refer to the same object when a margin is configured. Its null sides are
        // filled in place, so the config keeps the defaults afterwards.
        CardElementMargin cardElementMargin = definedCardElementMargin;

        if (cardElementMargin != null) {
            if (cardElementMargin.getLeftMargin() == null) {
                cardElementMargin.setLeftMargin(IMAGE_DEFAULT_LEFT_MARGIN_DP);
            }
            if (cardElementMargin.getTopMargin() == null) {
                cardElementMargin.setTopMargin(IMAGE_DEFAULT_TOP_MARGIN_DP);
            }
            if (cardElementMargin.getRightMargin() == null) {
                cardElementMargin.setRightMargin(IMAGE_DEFAULT_RIGHT_MARGIN_DP);
            }
            if (cardElementMargin.getBottomMargin() == null) {
                cardElementMargin.setBottomMargin(IMAGE_DEFAULT_BOTTOM_MARGIN_DP);
            }
        } else {
            // No margin configured gives 0 dp left and right and 8 dp top and bottom.
            cardElementMargin = new CardElementMargin();
            cardElementMargin.setLeftMargin(IMAGE_DEFAULT_LEFT_MARGIN_DP);
            cardElementMargin.setTopMargin(IMAGE_DEFAULT_TOP_MARGIN_DP);
            cardElementMargin.setRightMargin(IMAGE_DEFAULT_RIGHT_MARGIN_DP);
            cardElementMargin.setBottomMargin(IMAGE_DEFAULT_BOTTOM_MARGIN_DP);
        }
        imageElementView.setMargin(cardElementMargin);
    }

    /**
     * Configure image-view's sub-title font-style,
     * <br/>
     * Possibilities are: {@link com.prirero.android.cardblock.elements.text.TextElementStyleType}
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupOverlaySubtitleTextStyle(ImageElementConfig imageConfig) {
        String subTitleStyle = imageConfig.getSubtitleStyle();
        if (subTitleStyle == null || subTitleStyle.isEmpty()) {
            imageElementView.setOverlaySubtitleFontStyle(IMAGE_SUBTITLE_DEFAULT_FONT_STYLE);
            return;
        }
        imageElementView.setOverlaySubtitleFontStyle(TextElementStyleType.fromString(subTitleStyle));
    }


    /**
     * Configure overlay view's color along with background opacity
     *
     * @param imageConfig Image Element Configuration
     */
    @VisibleForTesting
    public void setupOverlayColorAndOpacity(ImageElementConfig imageConfig) {
        String overlayColor = imageConfig.getOverlayColor();
        if (overlayColor == null || overlayColor.isEmpty()) {
            // Opacity is applied even when the default black is used.
            imageElementView.setOverlayColorAndOpacity(getOverlayOpacity(imageConfig, Color.parseColor(IMAGE_OVERLAY_COLOR_DEFAULT)));
            return;
        }

        int color = themeHelper.parseColor(overlayColor, Color.parseColor(IMAGE_OVERLAY_COLOR_DEFAULT));
        imageElementView.setOverlayColorAndOpacity(getOverlayOpacity(imageConfig, color));
    }

    /**
     * Blend the alpha-color-value with backgroundColor
     *
     * @param imageConfig Image Element Configuration
     * @param color       default-background-color or user specified color
     * @return color with modified alpha value
     */
    @VisibleForTesting
    public int getOverlayOpacity(ImageElementConfig imageConfig, int color) {
        // Only null falls back to 0.5. Zero is kept and gives a fully transparent overlay, unlike
        // the sizes above, where 0 means "use the default". The value is not clamped here.
        Float opacity = imageConfig.getOverlayOpacity();
        float opacityValue = opacity != null ? opacity : IMAGE_OVERLAY_OPACITY_DEFAULT;
        int alphaColorValue = convertFloatOpacityValueToAlphaIntValue(opacityValue);
        // Replaces the colour's alpha rather than blending with it. For example, 0xFFFF0000 with
        // opacity 0.5 gives 0x7FFF0000. ColorUtils.setAlphaComponent throws
        // IllegalArgumentException for alpha outside 0..255, so opacity must lie within 0..1.
        return ColorUtils.setAlphaComponent(color, alphaColorValue);
    }

    /**
     * Convert values 0 to 1.0 opacity value
     * to 0 to 255 alpha value
     *
     * @param opacityValue user opacity value within 0 to 1 range
     * @return alpha-value within 0 to 255
     */
    @VisibleForTesting
    public int convertFloatOpacityValueToAlphaIntValue(Float opacityValue) {
        // The cast truncates: 1.0 gives 255, 0.5 gives 127 and 0.1 gives 25. A null argument would
        // throw on unboxing, but the only caller here passes a primitive float.
        return (int) (opacityValue * 255.0F);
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

}
