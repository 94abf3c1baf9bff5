/*
 * Binds a TopicContent to a topic feed view and styles it from the block's theme entries.
 * setupBlockView first calls the base setup, then fills the title, time and expand label, adjusts
 * the image layout, places video, description, image and attachments, and finally wires the
 * contextual menu, footer, moderator toolbar, padding and click listener. These come from the
 * embedded block data of the TopicBlockInfo. themeBlockView, also after its base call, sets the
 * fonts and then applies the background, text and icon colors. Each color comes from a theme key
 * whose value must be present and non-empty; otherwise a default or nothing is applied.
 */
package com.prirero.android.modules.feed;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.VisibleForTesting;

import com.prirero.android.R;
import com.prirero.android.helpers.FeedHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.block.MultipleActionBlockData;
import com.prirero.android.modules.feed.data.TopicContent;

public class TopicBlockCreator extends TopLevelFeedBlockCreator<TopicContent, TopicBlockCreator.FeedTopicViewHolder> {
    /**
     * Keys read from the block theme; the two hex defaults below stand in when a key is missing or
     * its text is empty.
     */
    static final String THEME_ICON_COLOR_TOPIC_KEY = "icon_color";
    static final String THEME_BACKGROUND_COLOR_TOPIC_KEY = "background_color_topic";
    static final String THEME_TEXT_COLOR_TOPIC_KEY = "text_color_topic";
    static final String DEFAULT_WHITE_BACKGROUND_COLOR = "#FFFFFF";
    /**
     * Eight-digit ARGB hex with alpha 00, i.e. fully transparent; used as the icon tint fallback.
     */
    static final String DEFAULT_TRANSPARENT_BACKGROUND_COLOR = "#00000000";

    /**
     * Caches the topic-specific views, each looked up once in the constructor; the shared views
     * such as titleView, imageView and mainLayout belong to FeedViewHolder.
     */
    public static class FeedTopicViewHolder extends FeedViewHolder {
        final TextView tvTime;
        final TextView tvDescription;
        final TextView btnExpand;
        final ImageView contextualMenuIcon;


        @Override
        protected int getBlockTitleId() {
            return R.id.tvTitle;
        }

        public FeedTopicViewHolder(ViewGroup layout) {
            super(layout);
            tvTime = (TextView) layout.findViewById(R.id.tvTime);
            tvDescription = (TextView) layout.findViewById(R.id.tvDescription);
            btnExpand = (TextView) layout.findViewById(R.id.btnExpand);
            contextualMenuIcon = (ImageView) layout.findViewById(R.id.ivContextualMenu);
        }
    }

    @Override
    public TopicBlockCreator setupBlockView() {
        super.setupBlockView();

        // TextUtils.isEmpty treats null as empty, so a missing title hides the view instead of
        // showing blank text.
        if (TextUtils.isEmpty(getBlockContent().getTitleText())) {
            viewHolder.titleView.setVisibility(View.GONE);
        } else {
            viewHolder.titleView.setVisibility(View.VISIBLE);
            setupPaxNameAndFeedChannel(viewHolder.titleView);
        }

        // The time text is set even when hidden, so a recycled view never keeps an older block's
        // time.
        viewHolder.tvTime.setVisibility(TextUtils.isEmpty(getBlockContent().getTime()) ? View.GONE : View.VISIBLE);
        viewHolder.tvTime.setText(getBlockContent().getTime());
        viewHolder.btnExpand.setText(TrHelper.getInstance().find("feed.text_expand"));

        // Runs before the video and image are placed, so image content is laid out at full width
        // with wrap-content height before the image loads.
        updateImageViewLayoutParamsWhenImageContent();
        setupVideoView();
        placeText(getBlockContent().getDescription(),
                viewHolder.tvDescription, viewHolder.btnExpand, viewHolder.llAttachments, getBlockContent().isShowFullText());
        FeedHelper.placeImage(getBlockContent().getImageUrl(), viewHolder.imageLayout,
                viewHolder.imageView, viewHolder.imageProgress, getImageLoader(),
                cacheOnDiskOptions, getBlockContent().isVideoContent(), viewHolder.videoUri);

        addAttachments(viewHolder.llAttachments, getBlockContent().getAttachments());

        // The cast requires the block info to be a TopicBlockInfo; any other type throws
        // ClassCastException here. One embedded data object feeds the menu, footer, toolbar and
        // listener.
        MultipleActionBlockData<TopicContent> embeddedBlockData = ((TopicBlockInfo) getBlockInfo()).getEmbeddedBlockData();
        setupContextualMenu(getImageLoader(), viewHolder.contextualMenuIcon, embeddedBlockData.getActions().getFeedContextualMenu());
        setupFooter(embeddedBlockData, viewHolder.llFooterBlock);
        setupModeratorToolbar(viewHolder.moderatorFooter, embeddedBlockData.getActions().getModeratorActions());
        // Padding is applied after the footer and toolbar are set up, so the height passed through
        // getBottomPadding is added below everything placed above.
        applyBottomPadding();
        initListeners(embeddedBlockData);

        return this;
    }

    protected void updateImageViewLayoutParamsWhenImageContent() {
        // Video content keeps whatever layout params the video setup gave it; only image content
        // is switched to match-parent by wrap-content with bounds adjusted to the image.
        if (!getBlockContent().isVideoContent()) {
            viewHolder.playerVideoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            viewHolder.imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            viewHolder.imageView.setAdjustViewBounds(true);
        }
    }

    @VisibleForTesting
    public void initListeners(MultipleActionBlockData blockData) {
        TopicBlockCreator blockCreator = this;
        // The actions list is read from blockData when the icon is clicked, not when the listener
        // is attached.
        viewHolder.contextualMenuIcon.setOnClickListener(view -> blockCreator.showContextualMenu(view, blockData.getActions().getFeedContextualMenu()));
    }

    @Override
    public TopicBlockCreator themeBlockView() {
        super.themeBlockView();

        // All four views share the Regular font file; the title differs only in being given the
        // Bold weight.
        themeHelper.setFont(
                themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                Themer.ThemeFontSelector.Bold.getWeight(),
                viewHolder.titleView);
        themeHelper.setFont(
                themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                Themer.ThemeFontSelector.Regular.getWeight(),
                viewHolder.tvTime);
        themeHelper.setFont(
                themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                Themer.ThemeFontSelector.Regular.getWeight(),
                viewHolder.tvDescription);
        themeHelper.setFont(
                themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                Themer.ThemeFontSelector.Regular.getWeight(),
                viewHolder.btnExpand);
        // Colors come after fonts. Text coloring walks mainLayout, so it also reaches the time,
        // description and expand views.
        applyBackgroundColor();
        applyTextColor();
        applyActionIconTintColor();

        return this;
    }

    @VisibleForTesting
    public void applyBackgroundColor() {
        // Example: a theme holding background_color_topic with the value "" fails hasThemeColor,
        // so "#FFFFFF" (white) is used.
        String topicBackgroundColorHex = getThemeColorOrDefault(THEME_BACKGROUND_COLOR_TOPIC_KEY, DEFAULT_WHITE_BACKGROUND_COLOR);
        Integer topicBackgroundColorInt = parseColor(topicBackgroundColorHex);
        viewHolder.mainLayout.setBackgroundColor(topicBackgroundColorInt);
    }

    @VisibleForTesting
    public void applyTextColor() {
        int titleColorInt = getTextTopicColor();
        applyColorToAllTextViewInTheMainContainer(viewHolder.mainLayout, titleColorInt);
    }

    @VisibleForTesting
    public String getThemeColorOrDefault(String colorKey, String defaultValue) {
        String themeColor;
        // Reads the entry's text form; the default is returned when the key is absent or its text
        // is empty.
        if (hasThemeColor(colorKey)) {
            themeColor = getBlockData().getBlockTheme().get(colorKey).asText();
        } else {
            themeColor = defaultValue;
        }
        return themeColor;
    }

    @VisibleForTesting
    public boolean hasThemeColor(String themeColorKey) {
        // Both conditions are needed: a key that is present but has empty text counts as missing.
        return getBlockData().getBlockTheme().has(themeColorKey) && !getBlockData().getBlockTheme().get(themeColorKey).asText().isEmpty();
    }

    @Override
    @VisibleForTesting
    public boolean hasTextColor() {
        // Unlike hasThemeColor, this checks only that the key is present, so an empty value still
        // counts as having a text color.
        return getBlockData().getBlockTheme().has(THEME_TEXT_COLOR_TOPIC_KEY);
    }

    @VisibleForTesting
    public void applyColorToAllTextViewInTheMainContainer(ViewGroup rootView, int textColor) {
        // Depth-first walk: nested ViewGroups are searched unless they are the three excluded
        // containers, and every TextView found gets the color.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View child = rootView.getChildAt(i);
            // Inner blocks, attachments and the moderator footer keep their own text colors
            if (child instanceof ViewGroup && child.getId() != R.id.llInnerBlocks
                    && child.getId() != R.id.llAttachments && child.getId() != R.id.llModeratorFooter) {
                ViewGroup subRoot = (ViewGroup) child;
                // Empty groups are skipped because they have no children to color.
                if (subRoot.getChildCount() > 0) {
                    applyColorToAllTextViewInTheMainContainer(subRoot, textColor);
                }
            }
            if (child instanceof TextView) {
                TextView view = (TextView) child;
                // ColorStateList.valueOf uses one color for every state, so pressed or disabled
                // text no longer changes color.
                view.setTextColor(ColorStateList.valueOf(textColor));
            }
        }
    }

    @VisibleForTesting
    public void applyActionIconTintColor() {
        // Tints icons in the left and right action bars and the footer, each walked recursively.
        applyColorToAllImageViewInTheContainer(viewHolder.mLeftActions);
        applyColorToAllImageViewInTheContainer(viewHolder.mRightActions);
        applyColorToAllImageViewInTheContainer(viewHolder.llFooterBlock);
    }

    @Override
    protected int getBottomPadding(boolean canShowPadding) {
        // The margin_4 dimension is returned in pixels, and the int cast drops the fraction (e.g.
        // 10.5 becomes 10). It returns 0 when padding is not allowed.
        return canShowPadding ? (int) viewHolder.blockContentView.getContext().getResources().getDimension(R.dimen.margin_4) : 0;
    }

    @VisibleForTesting
    public void applyColorToAllImageViewInTheContainer(ViewGroup rootView) {
        // Without a non-empty icon_color, icons keep their current tint. The check runs again at
        // each level of recursion.
        if (hasThemeColor(THEME_ICON_COLOR_TOPIC_KEY)) {
            for (int i = 0; i < rootView.getChildCount(); i++) {
                View child = rootView.getChildAt(i);
                if (child instanceof ViewGroup) {
                    applyColorToAllImageViewInTheContainer((ViewGroup) child);
                }

                if (child instanceof ImageView) {
                    ImageView imageView = (ImageView) child;
                    // The color is parsed again for every ImageView found.
                    String colorHex = getThemeColorOrDefault(THEME_ICON_COLOR_TOPIC_KEY, DEFAULT_TRANSPARENT_BACKGROUND_COLOR);
                    int color = parseColor(colorHex);
                    // The int overload of setColorFilter tints with PorterDuff SRC_ATOP, so the
                    // icon's shape is kept but its color is replaced.
                    imageView.setColorFilter(color);
                }
            }
        }
    }
}
