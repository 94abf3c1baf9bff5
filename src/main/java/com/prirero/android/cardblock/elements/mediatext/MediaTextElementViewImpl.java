/*
 * Builds a card element that shows an optional image, an optional side title and an optional
 * stacked title and subtitle, all inside one RelativeLayout. Values arrive only through the setter
 * methods, which store them in fields, and setupView hands the element's config to the presenter
 * created with this view. On its first call getView reads those fields once to build the layout;
 * on later calls it returns the same container, detached from any earlier parent. The text block
 * is positioned by the view ids of the image and side title, and a clickable side title turns its
 * action into a runscript URL that is passed to the navigation helper.
 */
package com.prirero.android.cardblock.elements.mediatext;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.prirero.android.cardblock.elements.CardElementPosition;
import com.prirero.android.cardblock.elements.CardElementShape;
import com.prirero.android.cardblock.elements.CardElementType;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MediaTextElementViewImpl extends CardElementImpl<MediaTextElementConfig> implements MediaTextElementContract.MediaTextView {

    /**
     * Image margins in dp. Only the right side is nonzero, which leaves an 8 dp gap between an
     * image on the left and the text block placed right of it.
     */
    private static final int LEFT_IMAGE_TOP_MARGIN_DP = 0;
    private static final int LEFT_IMAGE_LEFT_MARGIN_DP = 0;
    private static final int LEFT_IMAGE_BOTTOM_MARGIN_DP = 0;
    private static final int LEFT_IMAGE_RIGHT_MARGIN_DP = 8;

    /**
     * Title and subtitle block margins in dp. All are zero, so the text sits directly against the
     * image gap and the side title.
     */
    private static final int TEXT_TOP_MARGIN_DP = 0;
    private static final int TEXT_LEFT_MARGIN_DP = 0;
    private static final int TEXT_BOTTOM_MARGIN_DP = 0;
    private static final int TEXT_RIGHT_MARGIN_DP = 0;

    /**
     * Side title margins in dp, all zero.
     */
    private static final int SIDETEXT_TOP_MARGIN_DP = 0;
    private static final int SIDETEXT_LEFT_MARGIN_DP = 0;
    private static final int SIDETEXT_BOTTOM_MARGIN_DP = 0;
    private static final int SIDETEXT_RIGHT_MARGIN_DP = 0;

    /**
     * A max-lines value equal to these constants means no limit, and initTitle and initSubtitle
     * then skip setMaxLines and ellipsizing.
     */
    private static final int TITLE_TEXT_MAX_LINES_UNLIMITED = 0;
    private static final int SUBTITLE_TEXT_MAX_LINES_UNLIMITED = 0;

    /**
     * Root of the built layout. It is null until the first getView, and once it is non-null, later
     * getView calls reuse it instead of rebuilding.
     */
    private RelativeLayout mainContainer;

    /**
     * The application instance is the context for every view created here and for each dp-to-pixel
     * conversion.
     */
    private PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ThemeHelper themeHelper = ThemeHelper.getInstance();

    /**
     * The presenter is created during field initialization, so it holds this view before the
     * constructor body runs. setupView is its only use in this class.
     */
    private MediaTextElementPresenterImpl mediaTextPresenter = new MediaTextElementPresenterImpl(this);

    /**
     * Set by setMargin and read by setContainerMarginEventually. If it is still null on the first
     * getView, the build fails with a NullPointerException.
     */
    private CardElementMargin cardElementMargin;
    private int backgroundColor;

    private String sideTitle;
    private TextElementStyleType sideTitleStyleType;
    private boolean isSideTitleEnabled;
    private boolean isSideTitleActionEnabled;
    private int sideTitleColor;
    private int sideTitleFontSize;
    /**
     * The side title defaults to the right edge unless setSideTitlePosition replaces it.
     */
    private CardElementPosition sideTitlePosition = CardElementPosition.RIGHT;
    private MediaTextElementContract.MediaTextSideTitleAction sideTitleAction;

    private boolean isImageEnabled;
    private String imageSrc;
    private int imageCornerRadius;
    /**
     * The image defaults to a square shape on the left edge unless the setters replace these
     * values.
     */
    private CardElementShape imageShape = CardElementShape.SQUARE;
    private CardElementPosition imagePosition = CardElementPosition.LEFT;
    private int imageWidth;
    private int imageHeight;

    private boolean isTitleEnabled;
    private TextElementStyleType titleStyleType;
    private String title;
    private int titleColor;
    private int titleFontSize;
    /**
     * Int fields start at 0, the unlimited constant, so titles and subtitles wrap freely until a
     * limit is set.
     */
    private int titleMaxNumOfLines;

    private boolean isSubtitleEnabled;
    private TextElementStyleType subTitleStyleType;
    private String subTitle;
    private int subTitleColor;
    private int subTitleFontSize;
    private int subTitleMaxNumOfLines;

    public MediaTextElementViewImpl() throws JSONException {
        super();
    }

    @Override
    public CardElementType getElementType() {
        return CardElementType.MEDIATEXT;
    }

    @Override
    public void setupView() {
        // The fields that getView reads are filled only by the setters, so they must be called
        // before the first getView. Later changes do not alter a container that has already been
        // built.
        mediaTextPresenter.setup(getCardElementConfig());
    }

    @Override
    public View getView() {
        // After the first build the container is reused as is. It is only detached from its old
        // parent, because Android refuses to add a View that already has a parent to another
        // ViewGroup.
        if (mainContainer != null) {
            removeViewFromParentEventually();
        } else {
            // The container must exist before its margins and children are applied. Each add step
            // checks its own enabled flag and does nothing when that flag is off.
            initContainer();
            setContainerMarginEventually();
            addImageEventually();
            addSideTitleEventually();
            addTitleAndSubtitleEventually();
        }

        return mainContainer;
    }

    private void removeViewFromParentEventually() {
        // Detaches only when attached; a container with no parent is returned unchanged.
        if (mainContainer.getParent() != null) {
            ((ViewGroup) mainContainer.getParent()).removeView(mainContainer);
        }
    }

    @VisibleForTesting
    public void initContainer() {
        // Public only for testing. Each call creates a fresh container and replaces any earlier
        // one held in the field.
        mainContainer = new RelativeLayout(prireRoApplication);
        mainContainer.setId(R.id.cb_media_text_main_layout);
    }

    @VisibleForTesting
    public void setContainerMarginEventually() {
        // The dp margins from cardElementMargin are converted to pixels and set on LinearLayout
        // params. The container fills the parent's width, and its height wraps its children.
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        mainLayoutParams.setMargins(
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getLeftMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getTopMargin()),
                ScreenUtils.pxFromDp(prireRoApplication,cardElementMargin.getRightMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getBottomMargin())
        );
        mainContainer.setLayoutParams(mainLayoutParams);
    }

    private void addImageEventually() {
        // When the image is disabled no ImageView exists at all, so addTitleAndSubtitleEventually
        // also skips its RIGHT_OF rule.
        if (isImageEnabled) {
            ImageView ivImage = initImage();
            mainContainer.addView(ivImage);
        }
    }

    private ImageView initImage() {
        final ImageView ivImage = new ImageView(prireRoApplication);
        ivImage.setId(R.id.cb_media_text_image);
        ivImage.setAdjustViewBounds(true);
        ivImage.setCropToPadding(true);
        // CENTER_CROP scales the bitmap to cover the whole width-by-height box and crops whatever
        // overflows it.
        ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Starts from the application's shared option builder and adds disk caching.
        DisplayImageOptions options = prireRoApplication.getImageOptionBuilder()
                .cacheOnDisk(true)
                .build();

        // Universal Image Loader loads asynchronously. The view is returned and laid out now, and
        // this listener reshapes the bitmap when it arrives.
        imageLoader.displayImage(imageSrc, ivImage, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // CIRCLE takes precedence over any corner radius. For example, CIRCLE with radius
                // 12 gives a circle, SQUARE with radius 12 gives rounded corners, and SQUARE with
                // radius 0 keeps the bitmap as the loader displayed it.
                if (imageShape == CardElementShape.CIRCLE) {
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(prireRoApplication.getResources(), loadedImage);
                    roundedBitmapDrawable.setCircular(true);
                    ((ImageView) view).setImageDrawable(roundedBitmapDrawable);
                } else if (imageCornerRadius > 0) {
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(prireRoApplication.getResources(), loadedImage);
                    // The radius is applied as given, without the dp-to-pixel conversion used for
                    // the sizes and margins.
                    roundedBitmapDrawable.setCornerRadius(imageCornerRadius);
                    ivImage.setImageDrawable(roundedBitmapDrawable);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        // Width and height are dp values that are converted to pixels here.
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                ScreenUtils.pxFromDp(prireRoApplication, imageWidth),
                ScreenUtils.pxFromDp(prireRoApplication, imageHeight)
        );

        // Horizontal placement: RIGHT aligns to the right edge, while LEFT, UNKNOWN and any other
        // value align to the left. CENTER adds no rule, and a RelativeLayout child with no rule
        // also stays at the left edge.
        switch (imagePosition) {
            case LEFT:
                imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case CENTER:
                break;
            case RIGHT:
                imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case UNKNOWN:
                imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            default:
                imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
        }

        // The image is always pinned to the top edge, while the text block is centered vertically.
        imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        imageLayoutParams.setMargins(
                ScreenUtils.pxFromDp(prireRoApplication, LEFT_IMAGE_LEFT_MARGIN_DP),
                ScreenUtils.pxFromDp(prireRoApplication, LEFT_IMAGE_TOP_MARGIN_DP),
                ScreenUtils.pxFromDp(prireRoApplication, LEFT_IMAGE_RIGHT_MARGIN_DP),
                ScreenUtils.pxFromDp(prireRoApplication, LEFT_IMAGE_BOTTOM_MARGIN_DP)
        );

        ivImage.setLayoutParams(imageLayoutParams);

        return ivImage;
    }

    private void addSideTitleEventually() {
        // The side title is added with a fixed id, and the text block's LEFT_OF rule refers to
        // that id.
        if (isSideTitleEnabled) {
            TextView tvImage = initSideTitle();
            mainContainer.addView(tvImage);
        }
    }

    private TextView initSideTitle() {
        TextView tvSideTitle = new TextView(prireRoApplication);
        tvSideTitle.setId(R.id.cb_media_text_sidetitle);
        tvSideTitle.setText(sideTitle);
        tvSideTitle.setTextColor(sideTitleColor);
        // The font size is a plain number, which TextView.setTextSize reads as sp.
        tvSideTitle.setTextSize(sideTitleFontSize);

        RelativeLayout.LayoutParams sideTitleLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Uses the same position mapping as the image, including CENTER adding no rule, which
        // leaves the side title at the left.
        switch (sideTitlePosition) {
            case LEFT:
                sideTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case CENTER:
                break;
            case RIGHT:
                sideTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case UNKNOWN:
                sideTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            default:
                sideTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
        }

        // sideTitleStyleType must be set whenever the side title is enabled, because a switch on a
        // null enum throws NullPointerException. Each branch first sets the Android style and then
        // the theme font. The theme font always uses the Regular font file, with the Bold weight
        // for BOLD and BOLD_ITALIC, the Italic weight for ITALIC, and the Regular weight
        // otherwise.
        switch (sideTitleStyleType) {
            case NORMAL:
            default:
                tvSideTitle.setTypeface(tvSideTitle.getTypeface(), Typeface.NORMAL);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), tvSideTitle);
                break;
            case BOLD:
                tvSideTitle.setTypeface(tvSideTitle.getTypeface(), Typeface.BOLD);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), tvSideTitle);
                break;
            case ITALIC:
                tvSideTitle.setTypeface(tvSideTitle.getTypeface(), Typeface.ITALIC);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Italic.getWeight(), tvSideTitle);
                break;
            case BOLD_ITALIC:
                tvSideTitle.setTypeface(tvSideTitle.getTypeface(), Typeface.BOLD_ITALIC);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), tvSideTitle);
                break;
        }

        sideTitleLayoutParams.setMargins(
                ScreenUtils.pxFromDp(prireRoApplication, SIDETEXT_LEFT_MARGIN_DP),
                ScreenUtils.pxFromDp(prireRoApplication, SIDETEXT_TOP_MARGIN_DP),
                ScreenUtils.pxFromDp(prireRoApplication, SIDETEXT_RIGHT_MARGIN_DP),
                ScreenUtils.pxFromDp(prireRoApplication, SIDETEXT_BOTTOM_MARGIN_DP)
        );

        tvSideTitle.setLayoutParams(sideTitleLayoutParams);

        // The action object passed in is the one set before the build, so a later
        // setSideTitleAction call does not reach this listener. Its path and params are read only
        // when the view is clicked.
        if (isSideTitleActionEnabled) {
            setActionClickListener(tvSideTitle, sideTitleAction);
        }

        return tvSideTitle;
    }

    private void setActionClickListener(View viewForClick, final MediaTextElementContract.MediaTextSideTitleAction action) {
        viewForClick.setOnClickListener(v -> {
            // Runs the configured script through a runscript action URL
            List<String> mText = new ArrayList<>();
            // Params are inserted unquoted, so they must already form a JSON value, while path is
            // placed inside quotes. For example, path a/b with params {"x":1} yields a query of
            // {"path":"a/b","params":{"x":1}}.
            mText.add("prirero://runscript?" + "{\"path\":\"" + action.getActionPath() + "\","
                    + "\"params\":" + action.getActionParams() + "}");
            // The URL is handed to NavEventsUtils.runActions as a one-element list.
            NavEventsUtils.runActions(mText);
        });
    }


    private void addTitleAndSubtitleEventually() {
        // The block is built if either line is enabled. With only a subtitle enabled, the
        // LinearLayout holds just that one TextView.
        if (isTitleEnabled || isSubtitleEnabled) {
            LinearLayout layoutTextContainer = new LinearLayout(prireRoApplication);
            layoutTextContainer.setId(R.id.cb_media_text_secondary_layout);
            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

            // With an image, the block starts right of it; without one, it aligns to the parent's
            // start edge. In both cases it is centered vertically.
            if (isImageEnabled) {
                textLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.cb_media_text_image);
                textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            if (isSideTitleEnabled) {
                // LEFT_OF bounds the text on the right by the side title. For example, with an
                // image, a side title and a long title all enabled, the text wraps between the
                // image's 8 dp gap and the side title's left edge.
                textLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.cb_media_text_sidetitle);
            }

            layoutTextContainer.setOrientation(LinearLayout.VERTICAL);

            textLayoutParams.setMargins(
                    ScreenUtils.pxFromDp(prireRoApplication, TEXT_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TEXT_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TEXT_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TEXT_BOTTOM_MARGIN_DP)
            );

            layoutTextContainer.setLayoutParams(textLayoutParams);

            // The title is added before the subtitle, and the vertical orientation stacks them in
            // that order.
            if(isTitleEnabled) {
                TextView tvTitle =initTitle();
                layoutTextContainer.addView(tvTitle);
            }

            if(isSubtitleEnabled) {
                TextView tvSubtitle = initSubtitle();
                layoutTextContainer.addView(tvSubtitle);
            }

            mainContainer.addView(layoutTextContainer);
        }
    }

    private TextView initTitle() {
        TextView tvTitle = new TextView(prireRoApplication);
        tvTitle.setId(R.id.cb_media_text_title);
        tvTitle.setText(title);
        tvTitle.setTextSize(titleFontSize);
        tvTitle.setTextColor(titleColor);

        // For example, titleMaxNumOfLines 2 shows at most two lines, with an ellipsis at the end
        // of the second, while 0 leaves the text unlimited.
        if(titleMaxNumOfLines != TITLE_TEXT_MAX_LINES_UNLIMITED){
            tvTitle.setMaxLines(titleMaxNumOfLines);
            tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        }

        // Uses the same style and weight mapping as the side title, and a null titleStyleType
        // throws in the same way. An unmatched value falls back to bold here, whereas the subtitle
        // falls back to normal.
        switch (titleStyleType) {
            case NORMAL:
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.NORMAL);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), tvTitle);
                break;
            case BOLD:
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), tvTitle);
                break;
            case ITALIC:
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.ITALIC);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Italic.getWeight(), tvTitle);
                break;
            case BOLD_ITALIC:
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD_ITALIC);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), tvTitle);
                break;
            default:
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), tvTitle);
                break;
        }

        // The params are LinearLayout params because the title lives inside the vertical text
        // container, not directly in the RelativeLayout.
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        return tvTitle;
    }

    private TextView initSubtitle() {
        TextView tvSubtitle = new TextView(prireRoApplication);
        tvSubtitle.setId(R.id.cb_media_text_subtitle);
        tvSubtitle.setText(subTitle);
        tvSubtitle.setTextColor(subTitleColor);
        tvSubtitle.setTextSize(subTitleFontSize);

        // Same rule as the title: 0 means unlimited, and any other value caps the lines and
        // ellipsizes at the end.
        if(subTitleMaxNumOfLines != SUBTITLE_TEXT_MAX_LINES_UNLIMITED){
            tvSubtitle.setMaxLines(subTitleMaxNumOfLines);
            tvSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        }

        // An unmatched style falls back to normal here. A null subTitleStyleType still throws, so
        // it must be set whenever the subtitle is enabled.
        switch (subTitleStyleType) {
            case NORMAL:
                tvSubtitle.setTypeface(tvSubtitle.getTypeface(), Typeface.NORMAL);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), tvSubtitle);
                break;
            case BOLD:
                tvSubtitle.setTypeface(tvSubtitle.getTypeface(), Typeface.BOLD);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), tvSubtitle);
                break;
            case ITALIC:
                tvSubtitle.setTypeface(tvSubtitle.getTypeface(), Typeface.ITALIC);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Italic.getWeight(), tvSubtitle);
                break;
            case BOLD_ITALIC:
                tvSubtitle.setTypeface(tvSubtitle.getTypeface(), Typeface.BOLD_ITALIC);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), tvSubtitle);
                break;
            default:
                tvSubtitle.setTypeface(tvSubtitle.getTypeface(), Typeface.NORMAL);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), tvSubtitle);
                break;

        }

        tvSubtitle.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        return tvSubtitle;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void setMargin(@NonNull CardElementMargin cardElementMargin) {
        // Guava's check throws NullPointerException with this message, so a null margin fails here
        // rather than later inside getView.
        Preconditions.checkNotNull(cardElementMargin, "CardElementMargin is NULL!");
        this.cardElementMargin = cardElementMargin;
    }

    @Override
    public void enableImage() {
        // The setters only record values. None of them rebuilds or changes a container that
        // getView has already returned.
        this.isImageEnabled = true;
    }

    @Override
    public void disableImage() {
        this.isImageEnabled = false;
    }

    @Override
    public void setImageSrc(@NonNull String src) {
        this.imageSrc = src;
    }

    @Override
    public void setImagePosition(@NonNull CardElementPosition imagePosition) {
        this.imagePosition = imagePosition;
    }

    @Override
    public void setImageShape(@NonNull CardElementShape imageShape) {
        this.imageShape = imageShape;
    }

    @Override
    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    @Override
    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    @Override
    public void setImageCornerRadius(int cornerRadius) {
        // A value of 0 or less means square corners, unless the shape is CIRCLE.
        this.imageCornerRadius = cornerRadius;
    }

    @Override
    public void enableTitle() {
        this.isTitleEnabled = true;
    }

    @Override
    public void disableTitle() {
        this.isTitleEnabled = false;
    }

    @Override
    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    @Override
    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    @Override
    public void setTitleFontSize(int titleFontSize) {
        this.titleFontSize = titleFontSize;
    }

    @Override
    public void setTitleFontStyle(@NonNull TextElementStyleType titleStyleType) {
        this.titleStyleType = titleStyleType;
    }

    @Override
    public void setTitleMaxNumOfLines(int maxNumOfLines) {
        // 0 means unlimited, as TITLE_TEXT_MAX_LINES_UNLIMITED defines.
        this.titleMaxNumOfLines = maxNumOfLines;
    }

    @Override
    public void setSideTitle(@NonNull String sideTitle) {
        this.sideTitle = sideTitle;
    }

    @Override
    public void setSideTitleFontStyle(@NonNull TextElementStyleType sideTextStyleType) {
        this.sideTitleStyleType = sideTextStyleType;
    }

    @Override
    public void enableSideTitle() {
        this.isSideTitleEnabled = true;
    }

    @Override
    public void disableSideTitle() {
        this.isSideTitleEnabled = false;
    }

    @Override
    public void setSideTitleColor(int sideTitleColor) {
        this.sideTitleColor = sideTitleColor;
    }

    @Override
    public void setSideTitleFontSize(int sideTitleFontSize) {
        this.sideTitleFontSize = sideTitleFontSize;
    }

    @Override
    public void setSideTitlePosition(@NonNull CardElementPosition sideTitlePosition) {
        this.sideTitlePosition = sideTitlePosition;
    }

    @Override
    public void enableSideTitleAction() {
        // The listener is attached during the first build only if this flag is set then, and the
        // action read at that time must be non-null before any click happens.
        this.isSideTitleActionEnabled = true;
    }

    @Override
    public void disableSideTitleAction() {
        this.isSideTitleActionEnabled = false;
    }

    @Override
    public void setSideTitleAction(@NonNull MediaTextElementContract.MediaTextSideTitleAction sideTitleAction) {
        this.sideTitleAction = sideTitleAction;
    }

    @Override
    public void enableSubtitle() {
        this.isSubtitleEnabled = true;
    }

    @Override
    public void disableSubtitle() {
        this.isSubtitleEnabled = false;
    }

    @Override
    public void setSubTitle(@NonNull String subTitle) {
        this.subTitle = subTitle;
    }

    @Override
    public void setSubTitleColor(int subTitleColor) {
        this.subTitleColor = subTitleColor;
    }

    @Override
    public void setSubTitleFontSize(int subTitleFontSize) {
        this.subTitleFontSize = subTitleFontSize;
    }

    @Override
    public void setSubTitleFontStyle(@NonNull TextElementStyleType subTitleFontStyle) {
        this.subTitleStyleType = subTitleFontStyle;
    }

    @Override
    public void setSubTitleMaxNumOfLines(int maxNumOfLines) {
        // 0 means unlimited, matching SUBTITLE_TEXT_MAX_LINES_UNLIMITED.
        this.subTitleMaxNumOfLines = maxNumOfLines;
    }
}
