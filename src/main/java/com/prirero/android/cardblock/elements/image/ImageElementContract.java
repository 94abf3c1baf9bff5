package com.prirero.android.cardblock.elements.image;

import androidx.annotation.NonNull;

import com.prirero.android.cardblock.elements.CardElement;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;

/**
 * This a contract for 'Image Element'. The purpose of this contract is to
 * define APIs for 'Presenter' and 'View' layer in MVP pattern.
 */
public interface ImageElementContract {

  /**
   * ImageElementPresenterImpl calls this side with defaults already resolved. Strings passed to
   * the setters are non-empty, and height, width and font sizes are positive. setImageCornerRadius
   * is called only with a positive radius, otherwise not at all. Each setup calls exactly one
   * method of every enable/disable pair, so visibility follows the latest config.
   * setOverlayColorAndOpacity receives a colour whose alpha already carries the opacity.
   */
  interface ImageElementView extends CardElement.ElementView {

    /**
     * Set the source of image
     *
     * @param imageSrc source URL value
     */
    void setImageSrc(@NonNull String imageSrc);

    /**
     * Set image height attribute variable
     *
     * @param height per user specified or default value
     */
    void setImageHeight(int height);

    /**
     * Set image width attribute variable
     *
     * @param width per user specified or default value
     */
    void setImageWidth(int width);

    /**
     * Set image-view border-radius in terms of dp
     *
     * @param radius per user specified or default value in dp
     */
    void setImageCornerRadius(int radius);

    /**
     * Set Overlay Title Text
     *
     * @param text per user specified or default value
     */
    void setOverlayTitle(@NonNull String text);

    /**
     * Set Overlay Title Text-Color
     *
     * @param color per user specified or default value
     */
    void setOverlayTitleFontColor(int color);

    /**
     * Set Overlay Title Text-Size
     *
     * @param textSize per user specified or default value
     */
    void setOverlayTitleFontSize(int textSize);

    /**
     * Set Overlay Title Text-Style
     *
     * @param textStyle per user specified or default value
     */
    void setOverlayTitleFontStyle(@NonNull TextElementStyleType textStyle);

    /**
     * Set Overlay Sub-Title Text-Color
     *
     * @param color per user specified or default value
     */
    void setOverlaySubtitleFontColor(int color);

    /**
     * Set Overlay Sub-Title Text-Size
     *
     * @param textSize per user specified or default value
     */
    void setOverlaySubtitleFontSize(int textSize);

    /**
     * Set Overlay-Subtitle Text-Style
     *
     * @param textStyle per user specified or default value
     */
    void setOverlaySubtitleFontStyle(@NonNull TextElementStyleType textStyle);

    /**
     * Set 'Overlay-Subtitle' Text Content
     *
     * @param text per user specified or default value
     */
    void setOverlaySubtitle(@NonNull String text);

    /**
     * Set Overlay-Title's maximum number of lines
     *
     * @param maxLines per user specified or default value
     */
    void setOverlayTitleMaxNumOfLines(int maxLines);

    /**
     * Set Overlay's color with specific opacity value
     *
     * @param color per user specified or default value
     */
    void setOverlayColorAndOpacity(int color);

    /**
     * Disable image view and overlay view from displaying
     * to the user
     * i.e. set's GONE
     */
    void disableImage();

    /**
     * Enable image view and overlay view from displaying
     * to the user
     * i.e. set's VISIBLE
     */
    void enableImage();

    /**
     * Disable overlay's title TextView from displaying
     * to the user
     * i.e. set's GONE
     */
    void disableOverlayTitle();

    /**
     * Enable overlay's title TextView from displaying
     * to the user
     * i.e. set's VISIBLE
     */
    void enableOverlayTitle();

    /**
     * Disable overlay's sub-title TextView from displaying
     * to the user
     * i.e. set's GONE
     */
    void disableOverlaySubtitle();

    /**
     * Enable overlay's sub-title TextView from displaying
     * to the user
     * i.e. set's VISIBLE
     */
    void enableOverlaySubtitle();
  }

  /**
   * Adds nothing to the generic presenter. setup(ImageElementConfig) is the single entry point,
   * and it rejects a null config.
   */
  interface ImageElementPresenter extends CardElement.ElementPresenter<ImageElementConfig> {
  }
}
