/*
 * Turns a MediaTextElementConfig into calls on a MediaTextView: one image, a title, an optional
 * side title with a click action, an optional subtitle, and the container margin. setup rejects a
 * null config, then runs one small method per property in a fixed order. Each method reads one
 * config value and sends either that value or a class constant to the view. A missing image URL,
 * title, side title, subtitle or side-title action disables that part and logs a warning. The only
 * state is the view reference and the ThemeHelper singleton, but setupMargin writes default sides
 * back into the config's own margin object.
 */
package com.prirero.android.cardblock.elements.mediatext;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.cardblock.elements.CardElementPosition;
import com.prirero.android.cardblock.elements.CardElementShape;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;
import com.prirero.android.helpers.ThemeHelper;

import timber.log.Timber;

public class MediaTextElementPresenterImpl implements MediaTextElementContract.MediaTextPresenter {

  /**
   * No config field is read for the position, so every enabled image gets this value through
   * CardElementPosition.fromString.
   */
  public static final String IMAGE_DEFAULT_POSITION = "left";

  public static final int IMAGE_DEFAULT_HEIGHT_VALUE_DP = 50; //dp
  public static final int IMAGE_DEFAULT_WIDTH_VALUE_DP = 50; //dp

  public static final TextElementStyleType TITLE_DEFAULT_FONT_STYLE = TextElementStyleType.BOLD;
  public static final int TITLE_DEFAULT_FONT_SIZE_SP = 18;
  public static final String TITLE_COLOR_DEFAULT = "#808080";

  public static final int CONTAINER_DEFAULT_TOP_MARGIN_DP = 8; //dp
  public static final int CONTAINER_DEFAULT_RIGHT_MARGIN_DP = 8; //dp
  public static final int CONTAINER_DEFAULT_BOTTOM_MARGIN_DP = 8; //dp
  public static final int CONTAINER_DEFAULT_LEFT_MARGIN_DP = 8; //dp

  public static final TextElementStyleType SUBTITLE_DEFAULT_FONT_STYLE = TextElementStyleType.NORMAL;
  public static final int SUBTITLE_DEFAULT_FONT_SIZE_SP = 16;
  /**
   * Sent to the view whenever the configured subtitle line limit is null or not positive; the same
   * rule holds for TITLE_TEXT_MAX_LINES_DEFAULT below.
   */
  public static final int SUBTITLE_TEXT_MAX_LINES_DEFAULT = 0;
  /**
   * Each color default is parsed with Color.parseColor on every call and also serves as the
   * fallback int handed to ThemeHelper.parseColor.
   */
  public static final String SUBTITLE_COLOR_DEFAULT = "#808080";

  public static final TextElementStyleType SIDETITLE_DEFAULT_FONT_STYLE = TextElementStyleType.NORMAL;
  public static final int SIDETITLE_DEFAULT_FONT_SIZE_SP = 14;
  public static final String SIDETITLE_COLOR_DEFAULT = "#808080";

  public static final int TITLE_TEXT_MAX_LINES_DEFAULT = 0;

  private MediaTextElementContract.MediaTextView mediaTextView;
  /**
   * Fetched once per presenter and used only to parse color strings that are present in the
   * config.
   */
  private ThemeHelper themeHelper = ThemeHelper.getInstance();

  public MediaTextElementPresenterImpl(@NonNull MediaTextElementContract.MediaTextView mediaTextView) {
    // Guava throws NullPointerException with this message, so every later method can call
    // mediaTextView without a null check.
    this.mediaTextView = Preconditions.checkNotNull(mediaTextView, "MediaTextView is NULL!");
  }

  @Override
  public void setup(@NonNull MediaTextElementConfig mediaTextElementConfig) {

    // The check runs before any view call, so a null config leaves the view untouched.
    Preconditions.checkNotNull(mediaTextElementConfig, "MediaText config is NULL!");

    // Styling calls run whether the matching enable or disable call was made, so a disabled title,
    // side title or subtitle still receives default size, color and style values.
    setupImage(mediaTextElementConfig);
    setupSideTitle(mediaTextElementConfig);
    setupSideTitleColor(mediaTextElementConfig);
    setupSideTitleSize(mediaTextElementConfig);
    setupSideTitleTextStyle(mediaTextElementConfig);
    setupSideTitleAction(mediaTextElementConfig);
    setupTitle(mediaTextElementConfig);
    setupTitleSize(mediaTextElementConfig);
    setupTitleColor(mediaTextElementConfig);
    setupTitleTextStyle(mediaTextElementConfig);
    setupTitleMaxNumOfLines(mediaTextElementConfig);
    setupSubTitle(mediaTextElementConfig);
    setupSubTitleSize(mediaTextElementConfig);
    setupSubTitleColor(mediaTextElementConfig);
    setupSubTitleTextStyle(mediaTextElementConfig);
    setupSubTitleMaxNumOfLines(mediaTextElementConfig);
    setupMargin(mediaTextElementConfig);
  }

  @VisibleForTesting
  public void setupImage(MediaTextElementConfig emptyConfig) {
    // setupLeftImage makes the enable or disable decision; the shape, width, height and radius
    // calls that follow run in either case.
    setupLeftImage(emptyConfig);
    setupLeftShapeImage(emptyConfig);
    setupImageWidth(emptyConfig);
    setupImageHeight(emptyConfig);
    setupImageCornerRadius(emptyConfig);
  }

  @VisibleForTesting
  public void setupLeftImage(MediaTextElementConfig emptyConfig) {
    String imageURL = emptyConfig.getImageUrl();
    // Only null or the empty string count as missing; a blank string such as " " is enabled and
    // passed to setImageSrc as is.
    if (imageURL == null || imageURL.isEmpty()) {
      // imageURL is MANDATORY field for MEDIA_TEXT
      // therefore, if it is missing then disable this element and log a warning
      mediaTextView.disableImage();
      showWarningLog("Block-Card: Media-text image configuration is missing, disable it");
    } else {
      mediaTextView.enableImage();
      mediaTextView.setImageSrc(imageURL);
      mediaTextView.setImagePosition(CardElementPosition.fromString(IMAGE_DEFAULT_POSITION));
    }
  }

  @VisibleForTesting
  public void setupLeftShapeImage(MediaTextElementConfig emptyConfig) {
    // content shape is optional field
    String imageShape = emptyConfig.getImageShape();
    if (imageShape == null || imageShape.isEmpty()) {
      // set default shape if the image shape is missing/empty
      mediaTextView.setImageShape(CardElementShape.SQUARE);
    } else {
      // The config string goes straight to CardElementShape.fromString; only a null or empty
      // string selects SQUARE.
      CardElementShape cardContentShape = CardElementShape.fromString(imageShape);
      mediaTextView.setImageShape(cardContentShape);
    }
  }

  @VisibleForTesting
  public void setupImageHeight(MediaTextElementConfig emptyConfig) {
    // height and width is optional field
    Integer imageHeight = emptyConfig.getImageHeight();
    // Example: null, 0 or -5 becomes 50 dp; 120 is passed through unchanged.
    if (imageHeight == null || imageHeight <= 0) {
      // use default height if the imageHeight is missing or <=0
      mediaTextView.setImageHeight(IMAGE_DEFAULT_HEIGHT_VALUE_DP);
    } else {
      mediaTextView.setImageHeight(imageHeight);
    }
  }

  @VisibleForTesting
  public void setupImageWidth(MediaTextElementConfig emptyConfig) {
    // height and width is optional field
    Integer imageWidth = emptyConfig.getImageWidth();
    // Same rule as the height: a non-positive or absent width becomes
    // IMAGE_DEFAULT_WIDTH_VALUE_DP.
    if (imageWidth == null || imageWidth <= 0) {
      // use default width if the imageWidth is missing or <=0
      mediaTextView.setImageWidth(IMAGE_DEFAULT_WIDTH_VALUE_DP);
    } else {
      mediaTextView.setImageWidth(imageWidth);
    }
  }

  @VisibleForTesting
  public void setupImageCornerRadius(MediaTextElementConfig emptyConfig) {
    Integer imageCornerRadius = emptyConfig.getImageCornerRadius();
    // Nothing is sent for null, zero or negative radius, so a radius set by an earlier setup call
    // stays on the view.
    if (imageCornerRadius != null && imageCornerRadius > 0) {
      mediaTextView.setImageCornerRadius(imageCornerRadius);
    }
    // if missing imageCornerRadius don't do anything for this there is no need for it
  }

  @VisibleForTesting
  public void setupTitle(MediaTextElementConfig mediaTextElementConfig) {
    String title = mediaTextElementConfig.getTitle();
    // Disabling leaves the previous title text on the view; size, color and style are still
    // applied by the calls after this one.
    if (title == null || title.isEmpty()) {
      // title is MANDATORY field for MEDIA_TEXT
      // therefore, if it is missing then disable this element and log a warning
      mediaTextView.disableTitle();
      showWarningLog("Block-Card: Media-text title configuration is missing, disable it");
    } else {
      mediaTextView.enableTitle();
      mediaTextView.setTitle(title);
    }
  }

  @VisibleForTesting
  public void setupTitleSize(MediaTextElementConfig mediaTextElementConfig) {
    Integer titleSize = mediaTextElementConfig.getTitleSize();
    // Both branches end in the same setter; a null or non-positive size is replaced by 18 sp
    // first, while 22 is sent unchanged.
    if (titleSize == null || titleSize <= 0) {
      titleSize = TITLE_DEFAULT_FONT_SIZE_SP;
      mediaTextView.setTitleFontSize(titleSize);
    } else {
      mediaTextView.setTitleFontSize(titleSize);
    }
  }

  // Optional : default font style BOLD
  @VisibleForTesting
  public void setupTitleTextStyle(MediaTextElementConfig mediaTextElementConfig) {
    String textStyle = mediaTextElementConfig.getTitleStyle();
    // The style string is converted by TextElementStyleType.fromString; null or empty gives BOLD
    // for the title, while the subtitle and side title fall back to NORMAL.
    if (textStyle == null || textStyle.isEmpty()) {
      mediaTextView.setTitleFontStyle(TITLE_DEFAULT_FONT_STYLE);
    } else {
      mediaTextView.setTitleFontStyle(TextElementStyleType.fromString(textStyle));
    }
  }

  // OPTIONAL: titleMaxNumOfLines could be any number > 0
  @VisibleForTesting
  public void setupTitleMaxNumOfLines(MediaTextElementConfig mediaTextElementConfig) {
    Integer textMaxLines = mediaTextElementConfig.getTitleMaxNumOfLines();
    // Example: 3 is sent as 3, while null, 0 or -1 all send TITLE_TEXT_MAX_LINES_DEFAULT.
    if (textMaxLines == null || textMaxLines <= 0) {
      // default item max number of lines is 0
      mediaTextView.setTitleMaxNumOfLines(TITLE_TEXT_MAX_LINES_DEFAULT);
    } else {
      mediaTextView.setTitleMaxNumOfLines(textMaxLines);
    }
  }

  @VisibleForTesting
  public void setupSubTitleSize(MediaTextElementConfig mediaTextElementConfig) {
    Integer subTitleSize = mediaTextElementConfig.getSubtitleSize();
    if (subTitleSize == null || subTitleSize <= 0) {
      subTitleSize = SUBTITLE_DEFAULT_FONT_SIZE_SP;
      mediaTextView.setSubTitleFontSize(subTitleSize);
    } else {
      mediaTextView.setSubTitleFontSize(subTitleSize);
    }
  }

  // Optional : default font style NORMAL
  @VisibleForTesting
  public void setupSubTitleTextStyle(MediaTextElementConfig mediaTextElementConfig) {
    String textStyle = mediaTextElementConfig.getSubtitleStyle();
    if (textStyle == null || textStyle.isEmpty()) {
      mediaTextView.setSubTitleFontStyle(SUBTITLE_DEFAULT_FONT_STYLE);
    } else {
      mediaTextView.setSubTitleFontStyle(TextElementStyleType.fromString(textStyle));
    }
  }

  // OPTIONAL: subTitleMaxNumOfLines could be any number > 0
  @VisibleForTesting
  public void setupSubTitleMaxNumOfLines(MediaTextElementConfig mediaTextElementConfig) {
    Integer subTextMaxLines = mediaTextElementConfig.getSubTitleMaxNumOfLines();
    if (subTextMaxLines == null || subTextMaxLines <= 0) {
      // default item max number of lines is 0
      mediaTextView.setSubTitleMaxNumOfLines(SUBTITLE_TEXT_MAX_LINES_DEFAULT);
    } else {
      mediaTextView.setSubTitleMaxNumOfLines(subTextMaxLines);
    }
  }

  @VisibleForTesting
  public void setupTitleColor(MediaTextElementConfig mediaTextElementConfig) {
    String titleColor = mediaTextElementConfig.getTitleColor();
    // Null or empty skips ThemeHelper entirely and uses the parsed default directly.
    if (titleColor == null || titleColor.isEmpty()) {
      // if titleColor is NULL or empty then use the default color
      mediaTextView.setTitleColor(Color.parseColor(TITLE_COLOR_DEFAULT));
    } else {
      // Any non-empty string is handed to ThemeHelper.parseColor with the default color int as its
      // second argument.
      mediaTextView.setTitleColor(themeHelper.parseColor(titleColor, Color.parseColor(TITLE_COLOR_DEFAULT)));
    }
  }

  @VisibleForTesting
  public void setupSideTitle(MediaTextElementConfig mediaTextElementConfig) {
    String sideTitle = mediaTextElementConfig.getSideTitle();
    // Although the side title is optional, its absence still logs a warning, so a config without
    // it produces a log line on every setup.
    if (sideTitle == null || sideTitle.isEmpty()) {
      // side title is OPTIONAL field for MEDIA_TEXT
      // therefore, if it is missing then disable the sideLabel
      mediaTextView.disableSideTitle();
      showWarningLog("Block-Card: Media-text side title configuration is missing, disable it");
    } else {
      mediaTextView.enableSideTitle();
      mediaTextView.setSideTitle(sideTitle);
    }
  }

  @VisibleForTesting
  public void setupSideTitleColor(MediaTextElementConfig mediaTextElementConfig) {
    String sideTitleColor = mediaTextElementConfig.getSideTitleColor();
    if (sideTitleColor == null || sideTitleColor.isEmpty()) {
      // if sideTitleColor is NULL or empty then use the default color
      mediaTextView.setSideTitleColor(Color.parseColor(SIDETITLE_COLOR_DEFAULT));
    } else {
      // Parsed the same way as the title color, with the side-title default as the fallback
      // argument.
      mediaTextView.setSideTitleColor(themeHelper.parseColor(sideTitleColor, Color.parseColor(SIDETITLE_COLOR_DEFAULT)));
    }
  }

  @VisibleForTesting
  public void setupSideTitleSize(MediaTextElementConfig mediaTextElementConfig) {
    Integer sideTitleSize = mediaTextElementConfig.getSideTitleSize();
    // Example: null or 0 gives 14 sp; 12 is passed through.
    if (sideTitleSize == null || sideTitleSize <= 0) {
      mediaTextView.setSideTitleFontSize(SIDETITLE_DEFAULT_FONT_SIZE_SP);
    } else {
      mediaTextView.setSideTitleFontSize(sideTitleSize);
    }
  }

  // Optional : default font style NORMAL
  @VisibleForTesting
  public void setupSideTitleTextStyle(MediaTextElementConfig mediaTextElementConfig) {
    String textStyle = mediaTextElementConfig.getSideTitleStyle();
    if (textStyle == null || textStyle.isEmpty()) {
      mediaTextView.setSideTitleFontStyle(SIDETITLE_DEFAULT_FONT_STYLE);
    } else {
      mediaTextView.setSideTitleFontStyle(TextElementStyleType.fromString(textStyle));
    }
  }

  @VisibleForTesting
  public void setupSideTitleAction(MediaTextElementConfig mediaTextElementConfig) {
    MediaTextElementSideTitleActionImpl action = mediaTextElementConfig.getSideTitleAction();
    // The action object from the config is handed to the view as the same reference.
    if (action == null) {
      // disable sideLabel action if action==NULL
      mediaTextView.disableSideTitleAction();
      showWarningLog("Block-Card - SideLabel action not set, disable it");
    } else {
      // set action for SideLabel
      mediaTextView.enableSideTitleAction();
      mediaTextView.setSideTitleAction(action);
    }
  }

  @VisibleForTesting
  public void setupSubTitle(MediaTextElementConfig mediaTextElementConfig) {
    String subTitle = mediaTextElementConfig.getSubtitle();
    if (subTitle == null || subTitle.isEmpty()) {
      // subTitle is OPTIONAL field for MEDIA_TEXT
      // therefore, if it is missing then disable this element
      mediaTextView.disableSubtitle();
      showWarningLog("Block-Card: Media-text subtitle configuration is missing, disable it");
    } else {
      mediaTextView.enableSubtitle();
      mediaTextView.setSubTitle(subTitle);
    }
  }

  @VisibleForTesting
  public void setupSubTitleColor(MediaTextElementConfig mediaTextElementConfig) {
    String subTitleColor = mediaTextElementConfig.getSubtitleColor();
    if (subTitleColor == null || subTitleColor.isEmpty()) {
      // if subTitleColor is NULL or empty then use the default color
      mediaTextView.setSubTitleColor(Color.parseColor(SUBTITLE_COLOR_DEFAULT));
    } else {
      // Parsed the same way as the title color, with the subtitle default as the fallback
      // argument.
      mediaTextView.setSubTitleColor(themeHelper.parseColor(subTitleColor, Color.parseColor(SUBTITLE_COLOR_DEFAULT)));
    }
  }

  @VisibleForTesting
  public void setupMargin(MediaTextElementConfig mediaTextElementConfig) {
    CardElementMargin containerMargin = mediaTextElementConfig.getCardElementMargin();
    // When absent, a fresh margin gets 8 dp on all four sides; this object is not stored back into
    // the config.
    if (containerMargin == null) {
      // set default margin if no configuration is provided
      containerMargin = new CardElementMargin();
      containerMargin.setLeftMargin(CONTAINER_DEFAULT_LEFT_MARGIN_DP);
      containerMargin.setTopMargin(CONTAINER_DEFAULT_TOP_MARGIN_DP);
      containerMargin.setRightMargin(CONTAINER_DEFAULT_RIGHT_MARGIN_DP);
      containerMargin.setBottomMargin(CONTAINER_DEFAULT_BOTTOM_MARGIN_DP);
    } else {
      // configuration is provided, still there may be missing margin values
      if (containerMargin.getLeftMargin() == null) {
        containerMargin.setLeftMargin(CONTAINER_DEFAULT_LEFT_MARGIN_DP);
      }
      if (containerMargin.getTopMargin() == null) {
        containerMargin.setTopMargin(CONTAINER_DEFAULT_TOP_MARGIN_DP);
      }
      if (containerMargin.getRightMargin() == null) {
        containerMargin.setRightMargin(CONTAINER_DEFAULT_RIGHT_MARGIN_DP);
      }
      if (containerMargin.getBottomMargin() == null) {
        containerMargin.setBottomMargin(CONTAINER_DEFAULT_BOTTOM_MARGIN_DP);
      }
    }
    mediaTextView.setMargin(containerMargin);
  }

  @VisibleForTesting
  public void showWarningLog(String msg) {
    // Public and marked for testing; all warnings in this class pass through this one Timber.w
    // call.
    Timber.w(msg);
  }
}
