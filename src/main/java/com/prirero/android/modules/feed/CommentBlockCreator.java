/*
 * Binds a comment card in the feed: avatar, author name, a details line, message text with an
 * expand control, attachments, video or image, contextual menu, footer and moderator toolbar.
 * setupBlockView runs the parent setup first, then fills each view from the block content and the
 * embedded multiple-action block data, and wires the profile and menu clicks. themeBlockView
 * applies the event theme's font file to the text views. getBottomPadding picks the bottom spacing
 * from whether the card has video, a message, visible action rows or inner blocks. The nested view
 * holder looks up each view by id.
 */
package com.prirero.android.modules.feed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.FeedHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.AppScriptButtonClickListener;
import com.prirero.android.models.block.MultipleActionBlockData;
import com.prirero.android.modules.feed.data.CommentContent;

public class CommentBlockCreator extends TopLevelFeedBlockCreator<CommentContent, CommentBlockCreator.FeedCommentViewHolder> {

    /**
     * Package-private, so only code in this package can create it.
     */
    CommentBlockCreator() {
    }

    @Override
    public CommentBlockCreator setupBlockView() {
        super.setupBlockView();

        final ImageLoader imageLoader = getImageLoader();
        // The loading URI is read before the drawable is cleared, so a load already running for
        // the same URL is not started again; an empty URL leaves the avatar blank.
        final String lastUri = imageLoader.getLoadingUriForView(viewHolder.ivProfile);
        viewHolder.ivProfile.setImageDrawable(null);
        final String avatarUrl = getBlockContent().getAvatarUrl();
        if (!Strings.isNullOrEmpty(avatarUrl) && !avatarUrl.equals(lastUri)) {
            imageLoader.displayImage(avatarUrl, viewHolder.ivProfile, noCacheOptions);
        }

        setupPaxNameAndFeedChannel(viewHolder.tvPaxName);

        // Joins time, company and position with a bullet, adding a separator only between parts
        // that are present: time and position without a company give "time • position", and only a
        // company gives "company".
        final StringBuilder sb = new StringBuilder();
        if (!Strings.isNullOrEmpty(getBlockContent().getTime())) {
            sb.append(getBlockContent().getTime());
        }
        if (!Strings.isNullOrEmpty(getBlockContent().getTime()) &&
                !Strings.isNullOrEmpty(getBlockContent().getCompany())) {
            sb.append(" \u2022 ");
        }
        if (!Strings.isNullOrEmpty(getBlockContent().getCompany())) {
            sb.append(getBlockContent().getCompany());
        }
        if ((!Strings.isNullOrEmpty(getBlockContent().getCompany())
                || !Strings.isNullOrEmpty(getBlockContent().getTime())) &&
                !Strings.isNullOrEmpty(getBlockContent().getPosition())) {
            sb.append(" \u2022 ");
        }
        if (!Strings.isNullOrEmpty(getBlockContent().getPosition())) {
            sb.append(getBlockContent().getPosition());
        }

        // Hidden when all three parts are empty, so no blank line takes space.
        viewHolder.tvUserDetails.setVisibility(!TextUtils.isEmpty(sb) ? View.VISIBLE : View.GONE);
        viewHolder.tvUserDetails.setText(sb);

        // The expand label is set before placeText, which receives the button, the attachment
        // container and the content's full-text flag.
        viewHolder.btnExpand.setText(TrHelper.getInstance().find("feed.text_expand"));
        placeText(getBlockContent().getMessage(), viewHolder.tvComment, viewHolder.btnExpand, viewHolder.llAttachments, getBlockContent().isShowFullText());
        addAttachments(viewHolder.llAttachments, getBlockContent().getAttachments());

        setupVideoView();

        FeedHelper.placeImage(getBlockContent().getCommentImageUrl(), viewHolder.imageLayout,
                viewHolder.imageView, viewHolder.imageProgress,
                getImageLoader(), cacheOnDiskOptions, getBlockContent().isVideoContent(), viewHolder.videoUri
        );

        // The cast requires this creator's block info to be a CommentBlockInfo; its embedded data
        // supplies every action set used below.
        MultipleActionBlockData commentBlockData = ((CommentBlockInfo) getBlockInfo()).getEmbeddedBlockData();
        setupContextualMenu(imageLoader, viewHolder.contextualMenuIcon, commentBlockData.getActions().getFeedContextualMenu());
        setupFooter(commentBlockData, viewHolder.llFooterBlock);
        setupModeratorToolbar(viewHolder.moderatorFooter, commentBlockData.getActions().getModeratorActions());
        applyBottomPadding();

        // If building the profile listener throws IllegalArgumentException, none of these
        // listeners are set, the menu one included, and the card still shows.
        try {
            AppScriptButtonClickListener feedProfileListener =
                    new AppScriptButtonClickListener(commentBlockData.getActions().getFeedProfile());
            viewHolder.ivProfile.setOnClickListener(feedProfileListener);
            viewHolder.tvUserDetails.setOnClickListener(feedProfileListener);
            viewHolder.tvPaxName.setOnClickListener(feedProfileListener);
            viewHolder.contextualMenuIcon.setOnClickListener(v -> {
                showContextualMenu(v, commentBlockData.getActions().getFeedContextualMenu());
            });
        } catch (IllegalArgumentException ignored) {
        }

        return this;
    }

    @Override
    public CommentBlockCreator themeBlockView() {
        super.themeBlockView();
        // The author name uses the Regular font file at Bold weight; the other text views use
        // Regular weight.
        themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), viewHolder.tvPaxName);
        themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), viewHolder.tvUserDetails);
        themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight());
        themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), viewHolder.tvComment);
        themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), viewHolder.btnExpand);
        return this;
    }

    @Override
    protected int getBottomPadding(boolean isVideoContent) {
        // Extra space applies only when there is no message and the left actions, right actions
        // and inner blocks are all not visible.
        boolean withoutFooterLayout = Strings.isNullOrEmpty(getBlockContent().getMessage()) &&
                viewHolder.mLeftActions.getVisibility() != View.VISIBLE &&
                viewHolder.mRightActions.getVisibility() != View.VISIBLE &&
                viewHolder.llInnerBlocks.getVisibility() != View.VISIBLE;
        // The value is scaled by density: 4 for video, otherwise 16 when nothing follows,
        // otherwise 0. A video card always gets 4, whatever the other checks say.
        return (int) DeviceHelper.fromDensity(isVideoContent ? 4 : withoutFooterLayout ? 16 : 0);
    }

    public static class FeedCommentViewHolder extends FeedViewHolder {
        final TextView tvPaxName;
        final ImageView ivProfile;
        final TextView tvUserDetails;
        final TextView tvComment;
        final TextView btnExpand;
        final ImageView contextualMenuIcon;

        public FeedCommentViewHolder(ViewGroup blockContainer) {
            super(blockContainer);
            // tvPaxName is the parent's titleView rather than a separate lookup; the overridden
            // getBlockTitleId names R.id.tvName as the title id.
            tvPaxName = titleView;
            ivProfile = (ImageView) blockContainer.findViewById(R.id.ivProfile);
            tvUserDetails = (TextView) blockContainer.findViewById(R.id.tvInfo);
            tvComment = (TextView) blockContainer.findViewById(R.id.tvComment);
            btnExpand = (TextView) blockContainer.findViewById(R.id.btnExpand);
            contextualMenuIcon = (ImageView) blockContainer.findViewById(R.id.ivContextualMenu);
        }

        @Override
        protected int getBlockTitleId() {
            return R.id.tvName;
        }
    }
}
