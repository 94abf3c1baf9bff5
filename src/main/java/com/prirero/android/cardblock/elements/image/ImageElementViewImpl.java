/*
 * Builds an Android card element that shows a remote image, with an optional title and subtitle
 * overlay pinned to its bottom edge. A presenter created in the constructor gets the element
 * config in setupView and pushes values back through the enable, disable and setter methods, which
 * only store them in fields. The first getView builds the view tree from those fields: a
 * FrameLayout with margins, an ImageView loaded asynchronously by Universal Image Loader, and a
 * vertical text layout stacked over it. The margin, and the font style of each enabled text line,
 * must be set before that first getView, since the build reads them without null checks. Later
 * getView calls return the same container, detached from its old parent, and do not apply values
 * set since.
 */
package com.prirero.android.cardblock.elements.image;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.common.base.Preconditions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.cardblock.elements.CardElementImpl;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.cardblock.elements.CardElementType;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.utils.ScreenUtils;

public class ImageElementViewImpl extends CardElementImpl<ImageElementConfig> implements ImageElementContract.ImageElementView {
    private static final int TITLE_TEXT_LEFT_MARGIN_DP = 16;
    private static final int TITLE_TEXT_RIGHT_MARGIN_DP = 16;
    private static final int TITLE_TEXT_TOP_MARGIN_DP = 8;
    private static final int TITLE_TEXT_BOTTOM_MARGIN_DP = 4;
    private static final int SUBTITLE_TEXT_LEFT_MARGIN_DP = 16;
    private static final int SUBTITLE_TEXT_RIGHT_MARGIN_DP = 16;
    private static final int SUBTITLE_TEXT_TOP_MARGIN_DP = 4;
    private static final int SUBTITLE_TEXT_BOTTOM_MARGIN_DP = 8;

    /**
     * A title line limit of 0 means no limit; any other value is passed to setMaxLines with an end
     * ellipsis.
     */
    private static final int TITLE_TEXT_MAX_LINES_UNLIMITED = 0;

    /**
     * Margin in dp, null until setMargin; the first getView dereferences it, so an unset margin
     * throws there.
     */
    private CardElementMargin cardElementMargin;
    private ImageElementContract.ImageElementPresenter imageElementPresenter;

    private boolean isImageEnabled;
    private String imageSrc;
    private int imageWidth;
    private int imageHeight;
    /**
     * Compared against zero and handed to RoundedBitmapDrawable without the dp conversion that
     * imageHeight gets.
     */
    private int imageCornerRadius;

    private boolean isOverlayTitleEnabled;
    /**
     * Starts empty rather than null so addOverlayTextEventually can call isEmpty even when no
     * title setter ran.
     */
    private String overlayTitle = "";
    private int maxNumOfLines;
    private int titleFontSize;
    private TextElementStyleType titleFontStyle;
    private int titleFontColor;

    private boolean isOverlaySubtitleEnabled;
    private String overlaySubtitle = "";
    private int subtitleFontSize;
    private TextElementStyleType subtitleFontStyle;
    private int subtitleFontColor;

    /**
     * ARGB colour for the overlay band's background; its alpha sets how much of the image shows
     * through.
     */
    private int overlayColorAndOpacity;

    private int backgroundColor;

    /**
     * Layout Elements
     */
    private FrameLayout mainContainer;
    private LinearLayout imageLayoutPlaceHolder;

    private PrireRoApplication prireRoApplication;
    private ImageLoader imageLoader;
    private ThemeHelper themeHelper;

    public ImageElementViewImpl() {
        prireRoApplication = PrireRoApplication.getInstance();
        imageLoader = ImageLoader.getInstance();
        themeHelper = ThemeHelper.getInstance();

        // The presenter keeps this view so it can call the setters below while handling setupView.
        imageElementPresenter = new ImageElementPresenterImpl(this);
    }

    @Override
    public View getView() {
        // The container is built once and cached; later calls reuse it instead of rebuilding from
        // the current fields.
        if (mainContainer != null) {
            // Android rejects adding a view that already has a parent, so it is detached before
            // the caller re-adds it.
            removeViewFromParentEventually();
        } else {
            // initContainer must run first because every following step uses mainContainer; the
            // image goes in before the overlay so the FrameLayout draws the text on top of it.
            initContainer();
            setContainerMarginEventually();
            addImageEventually();
            addOverlayTextEventually();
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
        mainContainer = new FrameLayout(prireRoApplication);
        // Fixed IDs let the image, the text layout and each TextView be found by ID, including in
        // tests.
        mainContainer.setId(R.id.cb_image_main_layout);
    }

    @VisibleForTesting
    public void setContainerMarginEventually() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each side of cardElementMargin is converted from dp to pixels before being set on the
        // container.
        layoutParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getLeftMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getTopMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getRightMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getBottomMargin()));

        mainContainer.setLayoutParams(layoutParams);
    }

    private void addImageEventually() {
        if (isImageEnabled) {
            ImageView imageView = initImage();
            mainContainer.addView(imageView);
        }
    }

    private ImageView initImage() {
        ImageView imageView = new ImageView(prireRoApplication);
        imageView.setId(R.id.cb_image_image);
        // With a matched width, a fixed height and CENTER_CROP, the bitmap is scaled to fill the
        // box and the overflow is cropped.
        imageView.setAdjustViewBounds(true);
        imageView.setCropToPadding(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Height is imageHeight dp converted to pixels; width follows the parent.
        FrameLayout.LayoutParams fl =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ScreenUtils.pxFromDp(prireRoApplication, imageHeight));
        fl.gravity = Gravity.CENTER;

        imageView.setLayoutParams(fl);

        // Starts from the application's shared option builder and turns off both caches, so each
        // build loads imageSrc again.
        DisplayImageOptions displayImageOption = prireRoApplication.getImageOptionBuilder()
                .cacheOnDisk(false)
                .cacheInMemory(false)
                .build();

        // The load is asynchronous, so initImage returns the ImageView before any bitmap arrives;
        // the listener captures that local ImageView.
        imageLoader.displayImage(imageSrc, imageView, displayImageOption,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    // A failed or cancelled load leaves the ImageView without an image; nothing is
                    // retried here.
                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        // With a radius of 0 or less, the listener leaves the ImageView as the
                        // loader set it; otherwise it replaces it with a rounded drawable built
                        // from the loaded bitmap.
                        if (imageCornerRadius > 0) {
                            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(prireRoApplication.getResources(), loadedImage);
                            roundDrawable.setCornerRadius(imageCornerRadius);
                            imageView.setImageDrawable(roundDrawable);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
        return imageView;
    }

    private void addOverlayTextEventually() {
        // The strings decide whether the band is added, but the enable flags decide which
        // TextViews go in it. A non-empty title with both flags off adds a band with no children.
        if (!(overlayTitle.isEmpty() && overlaySubtitle.isEmpty())) {
            LinearLayout textLayout = initTextLayout();
            mainContainer.addView(textLayout);
        }
    }

    private LinearLayout initTextLayout() {
        LinearLayout linearLayout = new LinearLayout(prireRoApplication);
        linearLayout.setId(R.id.cb_image_text_layout);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom gravity pins the band to the lower edge of the FrameLayout, over the image, and
        // its wrap_content height grows with the text lines inside it.
        layoutParams.gravity = Gravity.BOTTOM;
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(overlayColorAndOpacity);

        if (isOverlayTitleEnabled) {
            TextView titleText = new TextView(prireRoApplication);
            titleText.setId(R.id.cb_image_title_text);
            titleText.setText(overlayTitle);
            titleText.setGravity(Gravity.CENTER_VERTICAL);
            titleText.setTextColor(titleFontColor);
            // The int overload of setTextSize reads the value as scaled pixels.
            titleText.setTextSize(titleFontSize);

            // For example, a limit of 2 cuts a long title after two lines and ends it with an
            // ellipsis, while 0 skips both calls and the title wraps freely.
            if (maxNumOfLines != TITLE_TEXT_MAX_LINES_UNLIMITED) {
                titleText.setMaxLines(maxNumOfLines);
                titleText.setEllipsize(TextUtils.TruncateAt.END);
            }

            // Switching on a null style throws, so an enabled title needs setOverlayTitleFontStyle
            // first. Every branch passes the theme's Regular font file and changes only the
            // weight: Regular for NORMAL and default, Bold for BOLD and BOLD_ITALIC, Italic for
            // ITALIC.
            switch (titleFontStyle) {
                case NORMAL:
                    titleText.setTypeface(titleText.getTypeface(), Typeface.NORMAL);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), titleText);
                    break;
                case BOLD:
                    titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), titleText);
                    break;
                case ITALIC:
                    titleText.setTypeface(titleText.getTypeface(), Typeface.ITALIC);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Italic.getWeight(), titleText);
                    break;
                case BOLD_ITALIC:
                    titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD_ITALIC);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), titleText);
                    break;
                default:
                    titleText.setTypeface(titleText.getTypeface(), Typeface.NORMAL);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), titleText);
                    break;
            }

            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Margins are 16dp at the sides, 8dp above and 4dp below; with the subtitle's 4dp top
            // margin, the two lines sit 8dp apart.
            titleLayoutParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, TITLE_TEXT_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TITLE_TEXT_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TITLE_TEXT_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TITLE_TEXT_BOTTOM_MARGIN_DP));

            titleText.setLayoutParams(titleLayoutParams);

            linearLayout.addView(titleText);
        }

        if (isOverlaySubtitleEnabled) {
            TextView subtitleText = new TextView(prireRoApplication);
            subtitleText.setId(R.id.cb_image_subtitle_text);
            subtitleText.setText(overlaySubtitle);
            subtitleText.setGravity(Gravity.CENTER_VERTICAL);
            subtitleText.setTextColor(subtitleFontColor);
            subtitleText.setTextSize(subtitleFontSize);
            // The subtitle gets an end ellipsis but no line limit, so the ellipsis only shows if
            // something else caps its lines.
            subtitleText.setEllipsize(TextUtils.TruncateAt.END);

            // Same style-to-weight mapping as the title; a null subtitle style throws here if the
            // subtitle is enabled.
            switch (subtitleFontStyle) {
                case NORMAL:
                    subtitleText.setTypeface(subtitleText.getTypeface(), Typeface.NORMAL);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), subtitleText);
                    break;
                case BOLD:
                    subtitleText.setTypeface(subtitleText.getTypeface(), Typeface.BOLD);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), subtitleText);
                    break;
                case ITALIC:
                    subtitleText.setTypeface(subtitleText.getTypeface(), Typeface.ITALIC);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Italic.getWeight(), subtitleText);
                    break;
                case BOLD_ITALIC:
                    subtitleText.setTypeface(subtitleText.getTypeface(), Typeface.BOLD_ITALIC);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), subtitleText);
                    break;
                default:
                    subtitleText.setTypeface(subtitleText.getTypeface(), Typeface.NORMAL);
                    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), subtitleText);
                    break;
            }

            LinearLayout.LayoutParams subtitleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Mirrors the title margins, with the larger 8dp gap at the bottom edge of the band.
            subtitleLayoutParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, SUBTITLE_TEXT_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, SUBTITLE_TEXT_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, SUBTITLE_TEXT_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, SUBTITLE_TEXT_BOTTOM_MARGIN_DP));

            subtitleText.setLayoutParams(subtitleLayoutParams);

            linearLayout.addView(subtitleText);
        }

        return linearLayout;
    }

    @Override
    public CardElementType getElementType() {
        return CardElementType.IMAGE;
    }

    @Override
    public void setupView() {
        // The presenter reads the config from the base class and turns it into calls on the
        // setters below. It must run before the first getView, because the build only reads these
        // fields.
        imageElementPresenter.setup(getCardElementConfig());
    }

    @Override
    public void enableImage() {
        // Read only while the first getView builds the tree; when false, no ImageView is added and
        // only the overlay can show.
        isImageEnabled = true;
    }

    @Override
    public void disableImage() {
        isImageEnabled = false;
    }

    @Override
    public void setImageSrc(@NonNull String imageSrc) {
        // Like every setter here, this only changes a field; it has no effect on a container that
        // getView has already built.
        this.imageSrc = imageSrc;
    }

    @Override
    public void setImageWidth(int width) {
        this.imageWidth = width;
    }

    @Override
    public void setImageHeight(int height) {
        // Taken in dp and converted to pixels for the ImageView height when the image is built.
        this.imageHeight = height;
    }

    @Override
    public void setImageCornerRadius(int radius) {
        this.imageCornerRadius = radius;
    }

    @Override
    public void setOverlayTitle(@NonNull String title) {
        this.overlayTitle = title;
    }

    @Override
    public void setOverlayTitleFontSize(int fontSize) {
        this.titleFontSize = fontSize;
    }

    @Override
    public void setOverlayTitleFontStyle(@NonNull TextElementStyleType fontStyle) {
        // Fails at the setter with a named message instead of later in the title style switch.
        Preconditions.checkNotNull(fontStyle, "TitleFontStyle is NULL!");
        this.titleFontStyle = fontStyle;
    }

    @Override
    public void setOverlayTitleFontColor(int fontColor) {
        this.titleFontColor = fontColor;
    }

    @Override
    public void setOverlayTitleMaxNumOfLines(int maxNumOfLines) {
        // 0 leaves the title without a line limit; any other value is applied as-is.
        this.maxNumOfLines = maxNumOfLines;
    }

    @Override
    public void enableOverlayTitle() {
        this.isOverlayTitleEnabled = true;
    }

    @Override
    public void disableOverlayTitle() {
        this.isOverlayTitleEnabled = false;
    }

    @Override
    public void enableOverlaySubtitle() {
        this.isOverlaySubtitleEnabled = true;
    }

    @Override
    public void disableOverlaySubtitle() {
        this.isOverlaySubtitleEnabled = false;
    }

    @Override
    public void setOverlaySubtitle(@NonNull String subtitle) {
        this.overlaySubtitle = subtitle;
    }

    @Override
    public void setOverlaySubtitleFontSize(int fontSize) {
        this.subtitleFontSize = fontSize;
    }

    @Override
    public void setOverlaySubtitleFontStyle(@NonNull TextElementStyleType fontStyle) {
        // Fails at the setter with a named message instead of later in the subtitle style switch.
        Preconditions.checkNotNull(fontStyle, "SubtitleFontStyle is NULL!");
        this.subtitleFontStyle = fontStyle;
    }

    @Override
    public void setOverlaySubtitleFontColor(int fontColor) {
        this.subtitleFontColor = fontColor;
    }

    @Override
    public void setOverlayColorAndOpacity(int overlayColorAndOpacity) {
        // Used as-is as the overlay band's background, so its alpha channel controls how much of
        // the image shows through.
        this.overlayColorAndOpacity = overlayColorAndOpacity;
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    public void setMargin(@NonNull CardElementMargin cardElementMargin) {
        // Must be called before the first getView, which converts each side of this margin from dp
        // to pixels.
        this.cardElementMargin = cardElementMargin;
    }


}
