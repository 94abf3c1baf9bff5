/*
 * Builds and refreshes one inline feed block with an avatar, name, time, a message with links, an
 * optional image or video, a row of footer script buttons and a list of nested inline blocks.
 * setupBlockView fills the views from the block content and ends by calling createInnerBlocks.
 * createInnerBlocks rebuilds the nested list and reuses child creators cached from its last pass.
 * When the content has a previous page and a loadPrevious action, a "load previous" button runs a
 * JavaScript app script, prepends the returned blocks to the content and rebuilds the list on the
 * view's thread. Footer buttons are rebuilt on every setup and again after a button's script
 * succeeds.
 */
package com.prirero.android.modules.feed;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.VisibleForTesting;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.feeds.VideoFeedStorageManager;
import com.prirero.android.fragments.dialogs.feed.FeedExpandedVideoDialogFragment;
import com.prirero.android.helpers.ContextHelper;
import com.prirero.android.helpers.FeedHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.helpers.ViewHelper;
import com.prirero.android.models.AppScriptButton;
import com.prirero.android.models.AppScriptButtonClickListener;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.block.AdjustableSizeBlockInfo;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.block.MultipleActionBlockData;
import com.prirero.android.models.block.MultipleActionBlockData.Actions;
import com.prirero.android.modules.feed.data.InlineContent;
import com.prirero.android.modules.feed.toolbar.FooterToolbarAction;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;

/**
 * Binds InlineContent to an InlineBlockViewHolder; the child creation chain below shows the call
 * order: createNewBlockView, then setupBlockView, then themeBlockView.
 */
public class InlineBlockCreator extends BaseFeedBlockCreator<InlineContent, InlineBlockCreator.InlineBlockViewHolder> {

	/**
	 * Tag put on the load-more text view; it is the only view this class tags.
	 */
	private static final String VIEW_TAG_LOAD_MORE_INNER_BLOCKS = "LoadMoreInnerBlocks";
	/**
	 * Level of a block that is not nested; also the first view id handed to child blocks on each
	 * rebuild.
	 */
	private static final int TOP_LEVEL = 1;

	/**
	 * Set while a load-previous script runs, so further taps are ignored until the success, error
	 * or IOException path clears it.
	 */
	boolean isLoading = false;
	/**
	 * Next view id passed to createNewBlockView; reset to 1 at the start of each rebuild and
	 * incremented only for newly created children.
	 */
	int viewId = TOP_LEVEL;

	/**
	 * Child creators kept from the last rebuild that had at least one nested block, looked up by
	 * block info so their views are reused instead of recreated.
	 */
	private List<BlockCreator> cachedBlockCreators = new ArrayList<>();

	InlineBlockCreator() {

	}

	/**
	 * Also unregisters every cached child creator, so nested blocks stop listening together with
	 * their parent.
	 */
	@Override
	public void unregisterFromChanges() {
		super.unregisterFromChanges();

		for (BlockCreator blockCreator : cachedBlockCreators) {
				blockCreator.unregisterFromChanges();
		}
	}

	@Override
	public InlineBlockCreator setupBlockView() {
		super.setupBlockView();

		// Clears the avatar before loading; with a null or empty avatar URL it stays blank.
		viewHolder.ivProfile.setImageDrawable(null);

		// Nested blocks drop the avatar's left margin; top-level blocks keep the margin from the
		// layout.
		if (getBlockContent().getLevel() != TOP_LEVEL) {
			ConstraintLayout.LayoutParams avatarParams
					= (ConstraintLayout.LayoutParams) viewHolder.ivProfile.getLayoutParams();
			avatarParams.leftMargin = 0;
			viewHolder.ivProfile.setLayoutParams(avatarParams);
		}

		final ImageLoader imageLoader = getImageLoader();

		String imageUrl = getBlockContent().getAvatarUrl();
		// URI the loader already associates with this view; rebinding with the same avatar URL
		// therefore skips a second displayImage call.
		String currentUrl = imageLoader.getLoadingUriForView(viewHolder.ivProfile);

		// Do not load if we have the same image in the view.
		if (!Strings.isNullOrEmpty(imageUrl) && !imageUrl.equals(currentUrl)) {
			imageLoader.displayImage(imageUrl, viewHolder.ivProfile, noCacheOptions);
		}

		viewHolder.tvName.setText(getBlockContent().getTitleText());
		viewHolder.tvTime.setText(getBlockContent().getTime());
		viewHolder.tvComment.setText(getBlockContent().getMessage());
		setupVideoView();
		// Runs after setupVideoView so placeImage gets the video URI just set on the holder, or
		// null when there is no video URL.
		FeedHelper.placeImage(getBlockContent().getImageUrl(), viewHolder.imageLayout, viewHolder.ivImage, viewHolder
				.imageProgress, getImageLoader(), cacheOnDiskOptions, getBlockContent().isVideoContent(), viewHolder.videoUri
		);

		// If applying links throws IndexOutOfBoundsException, it is logged and setup continues
		// with the plain message text set above.
		try {
			FeedHelper.applyFeedLinks(viewHolder.tvComment, getBlockContent().getLinks(), getActions().getLinks());
		} catch (IndexOutOfBoundsException e) {
			PrireRoLog.e(getClass().getSimpleName(), "Error while applying feed links: ", e);
		}

		// Footer buttons come from the embedded block data's actions, the same source the
		// button-result listener redraws from.
		setupFooter(getBlockInfo().getEmbeddedBlockData().getActions(), viewHolder.llActions);

		// If building the profile listener throws IllegalArgumentException, the avatar and name
		// get no click listener from this pass.
		try {
			AppScriptButtonClickListener appScriptListener = new AppScriptButtonClickListener(getActions().getFeedProfile());
			viewHolder.ivProfile.setOnClickListener(appScriptListener);
			viewHolder.tvName.setOnClickListener(appScriptListener);
		} catch (IllegalArgumentException ignore) {
		}

		// Nested blocks are built last, after this block's own views are filled.
		createInnerBlocks();

		return this;
	}

	/**
	 * The URI must be set before the listener is chosen, because setVideoListeners reads it.
	 */
	private void setupVideoView() {
		setVideoUri();
		showPlayFullScreenVideoIcon();
		setVideoListeners();
	}

	/**
	 * A non-empty video URL is queued with the video storage manager and the holder points at the
	 * returned file; otherwise the URI is set to null.
	 */
	private void setVideoUri() {
		if (getBlockContent().getVideoUrl() != null && !getBlockContent().getVideoUrl().isEmpty()) {
			File videoFile = new VideoFeedStorageManager().enqueueVideoRequest(getBlockContent().getVideoUrl(), app);
			viewHolder.videoUri = Uri.fromFile(videoFile);
		} else {
			viewHolder.videoUri = null;
		}
	}

	/**
	 * Shows the play icon only for video content; otherwise it is GONE and takes no space.
	 */
	private void showPlayFullScreenVideoIcon() {
		if (getBlockContent().isVideoContent()) {
			viewHolder.playFullScreenVideo.setVisibility(View.VISIBLE);
		} else {
			viewHolder.playFullScreenVideo.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a block with a video URI gets a tap handler on the image area; passing null removes any
	 * earlier handler.
	 */
	private void setVideoListeners() {
		if (viewHolder.videoUri != null) {
			viewHolder.imageLayout.setOnClickListener((v) -> showExpandedVideoDialog());
		} else {
			viewHolder.imageLayout.setOnClickListener(null);
		}
	}

	/**
	 * Opens the full-screen video dialog with the holder's video URI as a string; reached only
	 * through the listener set when that URI is non-null.
	 */
	private void showExpandedVideoDialog() {
		Context context = viewHolder.ivImage.getContext();
		Activity activity = ContextHelper.searchForActivity(context);

		// The dialog needs PrireRoActivity's support fragment manager; under any other host the tap
		// does nothing. The instanceof test also covers null.
		if (activity == null || !(activity instanceof PrireRoActivity)) {
			return;
		}

		PrireRoActivity prireRoActivity = (PrireRoActivity) activity;

		DialogFragment newFragment = FeedExpandedVideoDialogFragment.newInstance(viewHolder.videoUri.toString());
		newFragment.show(prireRoActivity.getSupportFragmentManager(), "FeedExpandedVideoDialog");
	}

	/**
	 * Chooses the container's visibility from the button list, removes the old buttons and adds
	 * the list again, so calling it twice still leaves one set of buttons.
	 */
	@VisibleForTesting
	public void setupFooter(Actions actions, ViewGroup actionContainer) {
		List<AppScriptButton> footerActionList = getFooterActionList(actions);
		showOrHideActionContainer(footerActionList, actionContainer);
		cleanActionsContainer(actionContainer);
		addLeftAppScriptActions(footerActionList, actionContainer);
	}

	/**
	 * Adds the left toolbar action buttons to the given container.
	 */
	@VisibleForTesting
	public void addLeftAppScriptActions(List appScriptActionList, ViewGroup actionContainer) {
		FooterToolbarAction mAction = initFooterToolbarAction(actionContainer.getContext());
		addAppScriptActions(appScriptActionList, actionContainer, mAction);
	}

	@VisibleForTesting
	public FooterToolbarAction initFooterToolbarAction(Context context) {
		return new FooterToolbarAction(context);
	}

	/**
	 * Entries may be AppScriptButton instances or other values, which Jackson's convertValue turns
	 * into AppScriptButton.
	 */
	@VisibleForTesting
	public void addAppScriptActions(List appScriptActionList, ViewGroup actionContainer, FooterToolbarAction action) {
		for (int i = 0; i < appScriptActionList.size(); i++) {
			AppScriptButton scriptButton;

			if (appScriptActionList.get(i) instanceof AppScriptButton) {
				scriptButton = (AppScriptButton) appScriptActionList.get(i);
			} else {
				scriptButton = ObjectMapperFactory.getObjectMapper().convertValue(appScriptActionList.get(i), AppScriptButton.class);
			}

			// Only the first button sets the padding flags (left removed, right kept); the same
			// action object goes to every button, so later buttons see those flags too.
			if (i == 0) {
				action.setRemoveLeftParentPadding(true);
				action.setRemoveRightParentPadding(false);

				scriptButton.addAction(actionContainer, viewHolder, getBlockInfo(), mBlockLeftActionListener, action);
			} else {
				scriptButton.addAction(actionContainer, viewHolder, getBlockInfo(), mBlockLeftActionListener, action);
			}
		}
	}

	/**
	 * Builds a full-width, centered text button with the loadPrevious label and appends it to the
	 * nested list, with a separator above it and, when blocks exist, one below.
	 */
	protected void addLoadMoreNestedBlocksButton() {
		final InlineBlockCreator that = this;
		final TextView view = new TextView(viewHolder.blockContentView.getContext());

		TextViewCompat.setTextAppearance(view, R.style.SocialFeed_InlineButton);

		ViewHelper.setBackgroundSelector(view, false);

		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));

		view.setGravity(Gravity.CENTER);

		// 4dp converted to pixels and truncated; at density 2.0 this gives 8px.
		int vertPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, view.getResources().getDisplayMetrics());
		view.setPadding(0, vertPadding, 0, vertPadding);

		view.setTag(VIEW_TAG_LOAD_MORE_INNER_BLOCKS);
		view.setText(getActions().getLoadPrevious().getLabel());

		themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), view);

		// The handler refers to the creator through that, the same object as this.
		view.setOnClickListener(v -> {
			// Drops taps while a load is running.
			if (that.isLoading) {
				return;
			}

			that.isLoading = true;

			// Shows loading text in the info color with no background until the rebuild replaces
			// this button.
			view.setText(TrHelper.getInstance().findBundled("general.loading_data"));
			view.setTextColor(view.getResources().getColor(R.color.social_feed_text_info));
			view.setBackground(null);

			AsExecutor asExecutor = AsExecutor.getInstance();

			try {
				AppScriptInfo loadPrevious = ((AdjustableSizeBlockInfo) that.getBlockInfo()).getEmbeddedBlockData().getActions().getLoadPrevious();

				// We don't play with original params, so making a copy of it
				Map<String, Object> params = new HashMap<>();

				if (loadPrevious.getParams() != null) {
					params.putAll(loadPrevious.getParams());
				}

				// The current previous-page value is sent as "page" and overrides any "page" in
				// the action's own params.
				params.put("page",  that.getBlockContent().getPreviousPage());


				// The script source is looked up by the action's JS path; an IOException raised
				// while starting is handled in the catch below.
				asExecutor.runScript(AppScripts.INSTANCE.getJsSourceCode(loadPrevious.getJsPath()), params,
						loadPrevious.getJsPath(), new OnScriptExecutedCallBack() {
							@Override
							public void onSuccessResult(Object ret) {
								that.isLoading = false;

								// Only a NativeArray result adds blocks, each element converted
								// with Jackson to InlineBlockInfo; any other result just rebuilds
								// the list unchanged.
								if (ret instanceof NativeArray) {
									NativeArray inlineBlocksNative = (NativeArray) ret;

									List<InlineBlockInfo> inlineBlocks = new ArrayList<>();

									for (int i = 0; i < inlineBlocksNative.getLength(); i++) {
										inlineBlocks.add(ObjectMapperFactory.getObjectMapper().convertValue(inlineBlocksNative.get(i), InlineBlockInfo.class));
									}

									// Inserting at index 0 keeps the returned order above the
									// existing blocks: existing [C, D] plus returned [A, B] gives
									// [A, B, C, D].
									that.getBlockContent().getInlineBlocks().addAll(0, inlineBlocks);
								}

								// The rebuild is posted to the block view so it runs on that
								// view's thread, not inside the script callback.
								that.viewHolder.blockContentView.post(that::createInnerBlocks);
							}

							@Override
							public void onErrorResult(Throwable throwable) {
								// On error the flag is cleared and the list rebuilt, which
								// restores the button with its normal label.
								that.isLoading = false;
								that.viewHolder.blockContentView.post(that::createInnerBlocks);
							}
						});

			} catch (IOException e) {
				// This path is still inside the click handler, so the rebuild runs directly.
				e.printStackTrace();

				that.isLoading = false;
				that.createInnerBlocks();
			}
		});

		// With the button and two blocks the order is: separator, button, separator, block 0,
		// separator, block 1.
		ViewHelper.addSeparatorLine(viewHolder.llInnerBlocks, "#969696");

		viewHolder.llInnerBlocks.addView(view);

		if (!that.getBlockContent().getInlineBlocks().isEmpty()) {
			ViewHelper.addSeparatorLine(viewHolder.llInnerBlocks, "#969696");
		}
	}

	/**
	 * Removes every nested view and adds them back in content order; this rebuild is how a
	 * finished load replaces the button and shows prepended blocks.
	 */
	@Override
	protected void createInnerBlocks() {
		viewHolder.llInnerBlocks.removeAllViews();

		if (canLoadMoreNestedBlocks()) {
			addLoadMoreNestedBlocksButton();
		}

		if (hasNestedBlocks()) {
			List<BlockCreator> newCreators = new ArrayList<>();
			viewId = TOP_LEVEL;

			int inlineBlocksSize = getBlockContent().getInlineBlocks().size();

			for (int i = 0; i < inlineBlocksSize; i++) {

				// Add a separator line before the first block when there is no load-more button.
				if (i == 0 && !canLoadMoreNestedBlocks()) {
					ViewHelper.addSeparatorLine(viewHolder.llInnerBlocks, "#969696");
				}

				BlockInfo<InlineContent, Actions> blockInfo = getBlockContent().getInlineBlocks().get(i);
				// Matches a cached creator by block info; without a match a new creator is
				// created, set up and themed.
				BlockCreator bc = getCachedBlockCreator(blockInfo);

				boolean isNewCreator = false;

				if (bc == null) {
					bc = blockInfo.getNewBlockCreator().createNewBlockView(viewHolder.llInnerBlocks, viewId++)
							.setupBlockView()
							.themeBlockView();
					isNewCreator = true;
				}

				View newInnerBlockView = bc.getBlockView();

				// After removeAllViews, reused views have no parent and are re-added here; addView
				// would reject a view that already has a parent.
				if (newInnerBlockView.getParent() == null) {
					viewHolder.llInnerBlocks.addView(newInnerBlockView);
				}

				// Only newly created blocks animate in, so blocks reused from the cache appear
				// without animation.
				if (isNewCreator) {
					FeedHelper.animateInlineOnLoad(newInnerBlockView);
				}

				// Add separator line after the nested block, except for the last one.
				if (i < inlineBlocksSize - 1) {
					ViewHelper.addSeparatorLine(viewHolder.llInnerBlocks, "#969696");
				}

				newCreators.add(bc);
			}

			// The cache is replaced only in this branch; with no nested blocks, the previous
			// creators stay cached.
			cachedBlockCreators.clear();
			cachedBlockCreators.addAll(newCreators);
		}
	}

	/**
	 * Linear search returning the first cached creator built from the given block info, or null.
	 */
	public BlockCreator getCachedBlockCreator(BlockInfo blockInfo) {
		for (BlockCreator bc : cachedBlockCreators) {
			if (bc.isFromBlockInfo(blockInfo)) {
				return bc;
			}
		}

		return null;
	}

	@Override
	public InlineBlockCreator themeBlockView() {
		// Tints the image progress spinner with the theme's primary color.
		viewHolder.imageProgress.getIndeterminateDrawable().setColorFilter(Themer.getColorPrimary(), PorterDuff.Mode.SRC_ATOP);

		// The name uses the regular font file with the bold weight; time and comment use the
		// regular weight.
		themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), viewHolder.tvName);
		themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), viewHolder.tvTime);
		themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), viewHolder.tvComment);
		return this;
	}

	private boolean hasNestedBlocks() {
		return !getBlockContent().getInlineBlocks().isEmpty();
	}

	/**
	 * True only when a loadPrevious action exists and the previous page value is non-null and
	 * non-empty.
	 */
	private boolean canLoadMoreNestedBlocks() {
		return getActions().getLoadPrevious() != null
			&& getBlockContent().getPreviousPage() != null
			&& getBlockContent().getPreviousPage().size() > 0;
	}

	// left actions react to user clicks
	private AppScriptButtonClickListener.OnResult mBlockLeftActionListener = new AppScriptButtonClickListener.OnResult() {
		// Redraws the footer after a left button's script succeeds, unless the button has neither
		// icon nor label.
		@Override
		public void onSuccess(BlockCreator.BlockViewHolder viewHolder, AppScriptButton button, BlockInfo newBlockInfo, AppScriptButton[] updatedActions) {
			if (button.getIconUrl() == null && button.getLabel() == null) {
				// Button has neither icon nor label: nothing to update.
				return;
			}

			AdjustableSizeBlockInfo blockUpdate = (AdjustableSizeBlockInfo) newBlockInfo;

			List<AppScriptButton> buttons = blockUpdate.getEmbeddedBlockData().getActions().getLeftActions();
			// The redraw uses this creator's current actions, not the ones inside newBlockInfo.
			Actions actions = ((MultipleActionBlockData) getBlockInfo().getEmbeddedBlockData()).getActions();

			for (int i = 0; i < buttons.size(); i++) {
				AppScriptButton listedButton = ObjectMapperFactory.getObjectMapper().convertValue(buttons.get(i), AppScriptButton.class);

				// Buttons are matched by order; only the first match is replaced, and the redraw
				// is posted to the block view.
				if (listedButton.getOrder() == button.getOrder()) {
					buttons.set(i, button);
					viewHolder.blockContentView.post(() -> setupFooter(actions, ((InlineBlockViewHolder) viewHolder).llActions));
					break;
				}
			}
		}

		// Errors leave the footer unchanged.
		@Override
		public void onError(Throwable t, BlockCreator.BlockViewHolder viewHolder, BlockInfo newBlockInfo) {
		}
	};

	/**
	 * Both visibility callbacks only delegate to the base creator.
	 */
	@Override
	public void onBlockVisible() {
		super.onBlockVisible();
	}

	@Override
	public void onBlockHidden() {
		super.onBlockHidden();
	}

	/**
	 * Looks up the block's child views by id once, at construction.
	 */
	public static class InlineBlockViewHolder extends BlockCreator.BlockViewHolder {

		final ImageView ivProfile;
		final TextView tvName;
		final TextView tvTime;
		final TextView tvComment;
		final ImageView ivImage;
		final LinearLayout llActions;
		final LinearLayout llInnerBlocks;
		final View imageLayout;
		final ProgressBar imageProgress;
		ImageView playFullScreenVideo;
		/**
		 * File URI of the block's video, or null; written by setVideoUri and read by placeImage
		 * and the expanded video dialog.
		 */
		Uri videoUri;

		public InlineBlockViewHolder(ViewGroup blockLayout) {
			super(blockLayout);
			ivProfile = (ImageView) blockLayout.findViewById(R.id.ivProfile);
			tvName = (TextView) blockLayout.findViewById(R.id.tvName);
			tvTime = (TextView) blockLayout.findViewById(R.id.tvTime);
			tvComment = (TextView) blockLayout.findViewById(R.id.tvComment);
			ivImage = (ImageView) blockLayout.findViewById(R.id.ivCommentImage);
			llActions = (LinearLayout) blockLayout.findViewById(R.id.llActions);
			llInnerBlocks = (LinearLayout) blockLayout.findViewById(R.id.llInnerBlocks);
			imageLayout = blockLayout.findViewById(R.id.rlImage);
			imageProgress = (ProgressBar) blockLayout.findViewById(R.id.imageProgress);
			playFullScreenVideo = (ImageView) blockLayout.findViewById(R.id.playFullScreenVideo);
		}

		@Override
		protected int getBlockTitleId() {
			return R.id.tvName;
		}
	}
}
