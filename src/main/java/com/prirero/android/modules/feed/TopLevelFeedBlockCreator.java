/*
 * Builds the shared part of a top-level feed block's view: supplementary text, nested inline
 * blocks with "load previous" paging, truncated text with an expand link,
 * footer/left/right/moderator action toolbars, attachments, a contextual popup menu and an inline
 * muted video. A block is first set up through setupBlockView, which runs the base setup, then the
 * supplementary text, then createInnerBlocks. It is then themed through themeBlockView. Subclasses
 * call the protected helpers while binding and supply getBottomPadding. The creator shares
 * viewHolder, the inner-creator cache, the loading flag and the view-id counter across rebinds and
 * script callbacks. FeedViewHolder plays the video under Toro's control, using the uri and
 * autoplay flag the creator stores on it.
 */
package com.prirero.android.modules.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.feeds.VideoFeedStorageManager;
import com.prirero.android.helpers.ContextHelper;
import com.prirero.android.helpers.FeedHelper;
import com.prirero.android.helpers.ImageHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.helpers.ViewHelper;
import com.prirero.android.models.AppScriptButton;
import com.prirero.android.models.AppScriptButtonClickListener;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.FeedAttachment;
import com.prirero.android.models.block.AdjustableSizeBlockInfo;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.block.MultipleActionBlockData;
import com.prirero.android.modules.feed.data.FeedChannel;
import com.prirero.android.modules.feed.data.FeedContextualMenu;
import com.prirero.android.modules.feed.data.FeedContextualMenuAction;
import com.prirero.android.modules.feed.data.FeedToolbarActions;
import com.prirero.android.modules.feed.data.TopLevelFeedContent;
import com.prirero.android.modules.feed.toolbar.FooterToolbarAction;
import com.prirero.android.modules.feed.toolbar.FooterToolbarLabel;
import com.prirero.android.modules.feed.toolbar.FooterToolbarText;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.ViewUtils;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.exoplayer.Playable;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;

import timber.log.Timber;

public abstract class TopLevelFeedBlockCreator<C extends TopLevelFeedContent, H extends TopLevelFeedBlockCreator.FeedViewHolder>
  extends BaseFeedBlockCreator<C, H> {

  /**
   * Shared Jackson mapper. Action lists and script results hold loosely typed entries, and this
   * mapper converts them into AppScriptButton or InlineBlockInfo before their fields are read.
   */
  protected static final ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();

  protected static final String I18N_FEED_TEXT_EXPAND = "feed.text_expand";
  /**
   * Character cutoff used by placeText. Longer text is cut to its first 200 characters plus "..."
   * unless full text is requested. Text of exactly 200 characters is shown whole.
   */
  public static final int ELLIPSIZE_MAX_CHARS = 200;
  private static final String VIEW_TAG_LOAD_PREVIOUS_BLOCKS = "LoadPreviousBlocks";
  /**
   * Key looked up in the block theme to colour the title and channel name in
   * setupPaxNameAndFeedChannel.
   */
  public static final String THEME_TEXT_COLOR_TOPIC_KEY = "text_color_topic";

  /**
   * Guards the load-previous button against overlapping script runs. It is set on click and
   * cleared on script success, on script error and on IOException.
   */
  boolean isLoading = false;
  /**
   * Id handed to createNewBlockView for each newly created inner block. It restarts at 1 on every
   * rebuild and advances only when a creator is not taken from the cache.
   */
  int viewId = 1;

  /**
   * Inner block creators kept between rebuilds, so inline blocks that are still present reuse
   * their creator and view. After each rebuild it holds exactly the creators of the current inline
   * blocks.
   */
  protected List<BlockCreator> cachedBlockCreators = new ArrayList<>();

  @Override
  public void unregisterFromChanges() {
    // Nested creators are unregistered together with this one, so inner blocks stop reacting to
    // changes when their parent does.
    super.unregisterFromChanges();
    for (BlockCreator blockCreator : cachedBlockCreators) {
      blockCreator.unregisterFromChanges();
    }
  }

  @CallSuper
  @Override
  public BlockCreator setupBlockView() {
    super.setupBlockView();
    // The supplementary text is shown only when non-empty, and is clickable only when a
    // supplementary action exists. Clickability is set in every branch, so it never keeps a value
    // from an earlier setup.
    if (!Strings.isNullOrEmpty(getBlockContent().getSupplementaryText())) {
      viewHolder.supplementaryText.setVisibility(View.VISIBLE);
      viewHolder.supplementaryText.setText(getBlockContent().getSupplementaryText());
      if (getActions().getSupplementary() != null) {
        viewHolder.supplementaryText.setOnClickListener(new AppScriptButtonClickListener(getActions().getSupplementary()));
        viewHolder.supplementaryText.setClickable(true);
      } else {
        viewHolder.supplementaryText.setClickable(false);
      }
    } else {
      viewHolder.supplementaryText.setVisibility(View.GONE);
      viewHolder.supplementaryText.setClickable(false);
    }

    // Inner blocks are rebuilt last, after the base setup and the supplementary text.
    createInnerBlocks();

    return this;
  }

  @CallSuper
  @Override
  public BlockCreator themeBlockView() {
    // Applies the regular event font to the supplementary text, and tints the image progress
    // spinner with the primary colour.
    themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), viewHolder.supplementaryText);
    viewHolder.imageProgress.getIndeterminateDrawable().setColorFilter(Themer.getColorPrimary(), PorterDuff.Mode.SRC_ATOP);
    return this;
  }

  /**
   * Shared result listener for left actions. When a clicked button comes back with an icon URL or
   * label, it finds the left action with the same order, replaces that entry in the block's
   * embedded data and refreshes the matching child view. The list index is used as the child index
   * in mLeftActions, so children must follow the list order. Example: with entry orders [1, 3, 5]
   * and clicked order 3, index 1 is replaced and the second child is updated. It casts to
   * AdjustableSizeBlockInfo and FeedViewHolder.
   */
  protected static AppScriptButtonClickListener.OnResult mBlockLeftActionListener = new AppScriptButtonClickListener.OnResult() {
    @Override
    public void onSuccess(BlockViewHolder viewHolder, AppScriptButton clickedButton, BlockInfo blockInfo, AppScriptButton[] actions) {
      // A button with neither field set leaves data and views unchanged. An empty but non-null
      // label still passes and ends up hiding the label view.
      if (clickedButton.getIconUrl() != null || clickedButton.getLabel() != null) {
        AdjustableSizeBlockInfo copy = (AdjustableSizeBlockInfo) blockInfo;
        for (int i = 0; i < copy.getEmbeddedBlockData().getActions().getLeftActions().size(); i++) {
          // Entries may be raw maps rather than buttons, so each is converted before its order is
          // compared.
          AppScriptButton btn = objectMapper.convertValue(copy.getEmbeddedBlockData().getActions().getLeftActions().get(i), AppScriptButton.class);
          if (btn.getOrder() == clickedButton.getOrder()) {
            copy.getEmbeddedBlockData().getActions().getLeftActions().set(i, clickedButton);
            final int indexFinal = i;

            FeedViewHolder holder = (FeedViewHolder) viewHolder;
            // View.post runs the icon and label updates on the UI thread, whatever thread
            // delivered the script result.
            holder.blockContentView.post(() -> {
              ImageView iconView = (ImageView) holder.mLeftActions.getChildAt(indexFinal)
                .findViewById(R.id.ivActionIcon);
              if (!Strings.isNullOrEmpty(clickedButton.getIconUrl())) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                iconView.setVisibility(View.VISIBLE);
                imageLoader.displayImage(clickedButton.getIconUrl(), iconView);
              } else {
                iconView.setVisibility(View.GONE);
              }

              TextView tvActionLabel = (TextView) holder.mLeftActions.getChildAt(indexFinal)
                .findViewById(R.id.tvActionLabel);
              if (!Strings.isNullOrEmpty(clickedButton.getLabel())) {
                tvActionLabel.setText(clickedButton.getLabel());
                tvActionLabel.setVisibility(View.VISIBLE);
              } else {
                tvActionLabel.setVisibility(View.GONE);
              }
            });
            // Only the first entry with a matching order is replaced.
            break;
          }
        }
      }
    }

    @Override
    public void onError(Throwable e, BlockViewHolder viewHolder, BlockInfo blockInfo) {

    }
  };

  /**
   * Same matching and update as the left listener, but against the right action list and the
   * children of mRightActions.
   */
  protected static AppScriptButtonClickListener.OnResult mBlockRightActionListener = new AppScriptButtonClickListener.OnResult() {
    @Override
    public void onSuccess(BlockViewHolder viewHolder, AppScriptButton clickedButton, BlockInfo blockInfo, AppScriptButton[] actions) {
      if (clickedButton.getIconUrl() != null || clickedButton.getLabel() != null) {
        AdjustableSizeBlockInfo copy = (AdjustableSizeBlockInfo) blockInfo;
        for (int i = 0; i < copy.getEmbeddedBlockData().getActions().getRightActions().size(); i++) {
          AppScriptButton btn = objectMapper.convertValue(copy.getEmbeddedBlockData().getActions().getRightActions().get(i), AppScriptButton.class);
          if (btn.getOrder() == clickedButton.getOrder()) {
            copy.getEmbeddedBlockData().getActions().getRightActions().set(i, clickedButton);
            final int indexFinal = i;

            FeedViewHolder holder = (FeedViewHolder) viewHolder;
            holder.blockContentView.post(() -> {
              ImageView iconView = (ImageView) holder.mRightActions.getChildAt(indexFinal)
                .findViewById(R.id.ivActionIcon);
              if (!Strings.isNullOrEmpty(clickedButton.getIconUrl())) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                iconView.setVisibility(View.VISIBLE);
                imageLoader.displayImage(clickedButton.getIconUrl(), iconView);
              } else {
                iconView.setVisibility(View.GONE);
              }

              TextView tvActionLabel = (TextView) holder.mRightActions.getChildAt(indexFinal)
                .findViewById(R.id.tvActionLabel);
              if (!Strings.isNullOrEmpty(clickedButton.getLabel())) {
                tvActionLabel.setText(clickedButton.getLabel());
                tvActionLabel.setVisibility(View.VISIBLE);
              } else {
                tvActionLabel.setVisibility(View.GONE);
              }
            });
            break;
          }
        }
      }
    }

    @Override
    public void onError(Throwable e, BlockViewHolder viewHolder, BlockInfo blockInfo) {

    }
  };

  protected void setupVideoView() {
    // The uri and autoplay flag are stored on the holder, where initialize and play read them when
    // Toro starts the player.
    setVideoUri();
    setVideoAutoPlay();
  }

  @VisibleForTesting
  public Integer parseColor(String colorString) {
    return themeHelper.parseColor(colorString);
  }


  private int getAttachmentBackgroundColor(int defaultColor) {
    return Color.argb(20, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor));
  }  protected void setupPaxNameAndFeedChannel(TextView username) {
    // Colours the title with the topic colour. When a channel with a non-empty name exists, it
    // appends the preposition and channel name in the same colour, each after a single space.
    // Example: title "Title", preposition "in", name "Channel" gives "Title in Channel". Title,
    // channel name and preposition must be non-null when used.
    final String separator = " ";
    final String titleText = getBlockContent().getTitleText();
    int textColor = getTextTopicColor();
    SpannableString spannedTitleText = new SpannableString(titleText);
    spannedTitleText.setSpan(new ForegroundColorSpan(textColor), 0, titleText.length(), 0);
    FeedChannel feedChannel = getBlockContent().getFeedChannel();
    if (feedChannel == null || feedChannel.getName().isEmpty()) {
      username.setText(spannedTitleText);
    } else {
      SpannableString preposition = new SpannableString(feedChannel.getPreposition());
      preposition.setSpan(new ForegroundColorSpan(textColor), 0, feedChannel.getPreposition().length(), 0);
      SpannableString channelName = new SpannableString(feedChannel.getName());
      channelName.setSpan(new ForegroundColorSpan(textColor), 0, feedChannel.getName().length(), 0);
      username.setText(TextUtils.concat(spannedTitleText, separator, preposition, separator, channelName));
    }
  }



  /**
   * Tells if the block view has a text color to apply
   * @return true if the text color was found
   */
  public boolean hasTextColor() {
    // Checks only that the key is present in the block theme node, not that its value is a valid
    // colour.
    return getBlockData().getBlockTheme().has(THEME_TEXT_COLOR_TOPIC_KEY);
}

  /**
   * Gets the text color.
   *
   * @return the color if it was defined in the theme, the default color if not.
   */
  @VisibleForTesting
  public int getTextTopicColor() {
    // A themed value is parsed through themeHelper. Without one, the app's social_feed_title
    // colour resource is used.
    if(hasTextColor()) {
      return parseColor(getBlockData().getBlockTheme().get(THEME_TEXT_COLOR_TOPIC_KEY).asText());
    }else{
      return app.getResources().getColor(R.color.social_feed_title);
    }
  }

  private void setVideoUri() {
    // A null or empty URL clears the uri, so FeedViewHolder.initialize later skips player setup.
    // Otherwise the storage manager is given the URL and returns a local File, which is wrapped as
    // a file Uri.
    if (getBlockContent().getVideoUrl() == null || getBlockContent().getVideoUrl().isEmpty()) {
      viewHolder.videoUri = null;
    } else {
      File localFile = new VideoFeedStorageManager().enqueueVideoRequest(getBlockContent().getVideoUrl(), app);
      viewHolder.videoUri = Uri.fromFile(localFile);
    }
  }

  private void setVideoAutoPlay() {
    viewHolder.isAutoPlayVideo = getBlockContent().isAutoPlayVideo();
  }

  private boolean canLoadPrevious() {
    // Paging back needs both a load-previous action and a previous page value.
    return getActions().getLoadPrevious() != null && getBlockContent().getPreviousPage() != null;
  }

  @Override
  protected void createInnerBlocks() {
    // Views are always cleared first. Null content, a null inline list or an empty inline list
    // then just hides the container.
    viewHolder.llInnerBlocks.removeAllViews();

    if (getBlockContent() == null
      || getBlockContent().getInlineBlocks() == null
      || getBlockContent().getInlineBlocks().isEmpty()) {
      viewHolder.llInnerBlocks.setVisibility(View.GONE);
      return;
    }

    viewHolder.llInnerBlocks.setVisibility(View.VISIBLE);
    // The button brings its own separator above and below. In that case the first block gets no
    // separator of its own, which avoids a double line.
    if (canLoadPrevious()) {
      addLoadPreviousButton(viewHolder.llInnerBlocks);
    }

    List<BlockCreator> recentlyCreatedBlockCreators = new ArrayList<>();
    viewId = 1;
    // Separators go before the first block and between blocks, never after the last. Example, with
    // no button and three blocks: separator, block 0, separator, block 1, separator, block 2.
    for (int i = 0, len = getBlockContent().getInlineBlocks().size(); i < len; i++) {
      BlockInfo blockInfo = getBlockContent().getInlineBlocks().get(i);
      if (i == 0 && !canLoadPrevious()) {
        ViewHelper.addSeparatorLine(viewHolder.llInnerBlocks, "#969696");
      }

      // A cached creator matching this BlockInfo is reused. Otherwise a new one is run through the
      // full create, setup, theme and register-triggers chain, consuming the next viewId.
      BlockCreator blockCreator = getCachedBlockCreator(blockInfo);
      if (blockCreator == null) {
        blockCreator = blockInfo.getNewBlockCreator()
          .createNewBlockView(viewHolder.llInnerBlocks, viewId++)
          .setupBlockView()
          .themeBlockView()
          .registerReloadTriggers();
      }

      View blockView = blockCreator.getBlockView();
      // A reused view may still have a parent, and ViewGroup.addView throws for a child that
      // already has one, so it is detached first. If the parent is not a ViewGroup, the cast fails
      // and removal is skipped.
      if (blockView.getParent() != null) {
        try {
          ((ViewGroup)blockView.getParent()).removeView(blockView);
        } catch (ClassCastException ignored) {
        }
      }
      viewHolder.llInnerBlocks.addView(blockView);
      if (i < len - 1) {
        ViewHelper.addSeparatorLine(viewHolder.llInnerBlocks, "#969696");
      }

      recentlyCreatedBlockCreators.add(blockCreator);
    }

    // Creators that were not reused in this pass belong to blocks that are gone, so they stop
    // listening. The cache is then replaced with this pass's list.
    for (BlockCreator cachedBlockCreator : cachedBlockCreators) {
      if (!recentlyCreatedBlockCreators.contains(cachedBlockCreator)) {
        cachedBlockCreator.unregisterFromChanges();
      }
    }
    cachedBlockCreators.clear();
    cachedBlockCreators.addAll(recentlyCreatedBlockCreators);
  }

  private BlockCreator getCachedBlockCreator(BlockInfo blockInfo) {
    for (BlockCreator blockCreator: cachedBlockCreators) {
      if (blockCreator.isFromBlockInfo(blockInfo)) {
        return blockCreator;
      }
    }
    return null;
  }

  private void addLoadPreviousButton(LinearLayout parent) {
    // Builds a plain TextView used as the button: full width, centred text, selector background.
    // The 4 dp vertical padding is converted to pixels, so a density of 2.0 gives 8 px.
    TextView previousButton = new TextView(viewHolder.blockContentView.getContext());
    TextViewCompat.setTextAppearance(previousButton, R.style.SocialFeed_Description);
    ViewHelper.setBackgroundSelector(previousButton, false);
    previousButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    previousButton.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, previousButton.getResources().getDisplayMetrics());
    previousButton.setPadding(0, padding, 0, padding);
    previousButton.setTag(VIEW_TAG_LOAD_PREVIOUS_BLOCKS);
    previousButton.setText(getActions().getLoadPrevious().getLabel());

    // Clicks are ignored while a load runs. The button switches to a loading label and info colour
    // and loses its background. Its look is never restored here: every outcome ends in
    // createInnerBlocks, which replaces the button with a new one that has the original label,
    // provided paging is still possible.
    previousButton.setOnClickListener(view -> {
      if (isLoading) {
        return;
      }
      isLoading = true;
      previousButton.setText(TrHelper.getInstance().findBundled("general.loading_data"));
      previousButton.setTextColor(previousButton.getResources().getColor(R.color.social_feed_text_info));
      previousButton.setBackground(null);

      AsExecutor asExecutor = AsExecutor.getInstance();

      try {
        @SuppressWarnings("ConstantConditions")
        AppScriptInfo loadPreviousAction = ((AdjustableSizeBlockInfo) getBlockInfo()).getEmbeddedBlockData().getActions().getLoadPrevious();
        Map<String, Object> params = new HashMap<>();
        if (loadPreviousAction.getParams() != null) {
          params.putAll(loadPreviousAction.getParams());
        }
        // "page" is put after the action's own params, so it overrides any "page" value they
        // contain.
        params.put("page", getBlockContent().getPreviousPage());

        // Loading the script source by path can throw IOException, which is handled below.
        asExecutor.runScript(AppScripts.INSTANCE.getJsSourceCode(loadPreviousAction.getJsPath()),
          params, loadPreviousAction.getJsPath(), new OnScriptExecutedCallBack() {
            @Override
            public void onSuccessResult(Object resultObject) {
              isLoading = false;
              // Only a Rhino NativeArray result adds blocks, with each element converted to an
              // InlineBlockInfo. Any other result just triggers a rebuild with the current
              // content.
              if (resultObject instanceof NativeArray) {
                NativeArray resultArray = (NativeArray) resultObject;
                List<InlineBlockInfo> supplementaryInlineBlocks = new ArrayList<>();
                for (int i = 0; i < resultArray.getLength(); i++) {
                  supplementaryInlineBlocks.add(objectMapper.convertValue(resultArray.get(i), InlineBlockInfo.class));
                }
                // Older blocks are put at the front of the content's inline block list, and the
                // inner views are rebuilt from it.
                getBlockContent().getInlineBlocks().addAll(0, supplementaryInlineBlocks);
              }
              // The rebuild is posted to the UI thread because the callback may run elsewhere.
              viewHolder.blockContentView.post(TopLevelFeedBlockCreator.this::createInnerBlocks);
            }

            @Override
            public void onErrorResult(Throwable throwable) {
              isLoading = false;
              viewHolder.blockContentView.post(TopLevelFeedBlockCreator.this::createInnerBlocks);
            }
          });

      } catch (IOException e) {
        // This failure happens inside the click handler on the UI thread, so the rebuild runs
        // directly.
        e.printStackTrace();
        isLoading = false;
        createInnerBlocks();
      }
    });


    // Separators go into llInnerBlocks while the button goes into parent. The only caller passes
    // llInnerBlocks, so the button sits between its two lines.
    ViewHelper.addSeparatorLine(viewHolder.llInnerBlocks, "#969696");
    parent.addView(previousButton);
    ViewHelper.addSeparatorLine(viewHolder.llInnerBlocks, "#969696");
  }

  /**
   * Sets the text and keeps placeRelativeBelowElement constrained below whichever view ends the
   * text. Empty text hides both views and anchors to the hidden text view. Example: a
   * 250-character text with showFull false shows 200 characters plus "..." and a primary-coloured
   * expand view, and anchors below that expand view.
   */
  protected void placeText(final String text, final TextView textView, TextView fullTextView, View placeRelativeBelowElement, boolean showFull) {
    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) placeRelativeBelowElement.getLayoutParams();
    if (TextUtils.isEmpty(text)) {
      textView.setVisibility(View.GONE);
      fullTextView.setVisibility(View.GONE);
      lp.topToBottom = textView.getId();
    } else {
      textView.setVisibility(View.VISIBLE);
      textView.setText(text);
      if (!showFull && text.length() > ELLIPSIZE_MAX_CHARS) {
        textView.setText(String.format("%s...", text.substring(0, ELLIPSIZE_MAX_CHARS)));
        fullTextView.setTextColor(Themer.getColorPrimary());
        fullTextView.setVisibility(View.VISIBLE);
        lp.topToBottom = fullTextView.getId();
        // Expanding also sets showFullText on the content, so the full text persists in the
        // content. The method then re-runs itself with showFull true, which hides the expand view
        // and re-anchors.
        fullTextView.setOnClickListener(view -> {
          getBlockContent().setShowFullText(true);
          placeText(text, textView, fullTextView, placeRelativeBelowElement, true);
        });
      } else {
        fullTextView.setVisibility(View.GONE);
        lp.topToBottom = textView.getId();
      }

      // Links are applied to whichever text was set last. IndexOutOfBoundsException from
      // FeedHelper is logged instead of failing the whole bind.
      try {
        FeedHelper.applyFeedLinks(textView, getBlockContent().getLinks(), getActions().getLinks());
      } catch (IndexOutOfBoundsException exception) {
        PrireRoLog.e(getClass().getSimpleName(), "Error while applying feed links: ", exception);
      }
    }
  }

  protected void addFooterBlockActions(List footerBlockActions, ViewGroup footerBlockContainer) {
    // The container is cleared before rebuilding, so repeated binds do not stack actions. Footer
    // actions use label-style toolbar text and the left result listener, and the footer block is
    // then shown.
    cleanActionsContainer(footerBlockContainer);
    FooterToolbarLabel footerToolbarLabel = initFooterToolbarLabel(footerBlockContainer.getContext());
    addFooterBlockAppScriptActions(footerToolbarLabel, footerBlockActions, footerBlockContainer);
    showFooterBlock();
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public FooterToolbarLabel initFooterToolbarLabel(Context context) {
    return new FooterToolbarLabel(context);
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void addFooterBlockAppScriptActions(FooterToolbarText footerToolbarText, List footerBlockActions, ViewGroup footerBlockContainer) {
    addAppScriptActions(footerBlockActions, footerBlockContainer, mBlockLeftActionListener, footerToolbarText);
  }

  protected void addLeftActions(List leftActions) {
    // Container visibility follows the list, then the container is emptied and refilled with
    // action-style toolbar text.
    showOrHideActionContainer(leftActions, viewHolder.mLeftActions);
    cleanActionsContainer(viewHolder.mLeftActions);
    FooterToolbarAction footerToolbarAction = new FooterToolbarAction(viewHolder.mLeftActions.getContext());
    addLeftAppScriptActions(leftActions, viewHolder.mLeftActions, footerToolbarAction);
  }

  protected void addRightActions(List rightActions) {
    showOrHideActionContainer(rightActions, viewHolder.mRightActions);
    cleanActionsContainer(viewHolder.mRightActions);
    FooterToolbarAction footerToolbarAction = new FooterToolbarAction(viewHolder.mRightActions.getContext());
    addRightAppScriptActions(rightActions, viewHolder.mRightActions, footerToolbarAction);
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void addLeftAppScriptActions(List leftActions, ViewGroup leftActionsContainer, FooterToolbarText footerToolbarText) {
    addAppScriptActions(leftActions, leftActionsContainer, mBlockLeftActionListener, footerToolbarText);
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void addRightAppScriptActions(List rightActions, ViewGroup rightActionsContainer, FooterToolbarText footerToolbarText) {
    addAppScriptActions(rightActions, rightActionsContainer, mBlockRightActionListener, footerToolbarText);
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void addAppScriptActions(List actionItems, ViewGroup actionsContainer, AppScriptButtonClickListener.OnResult onResult, FooterToolbarText footerToolbarText) {
    // Nothing is added when the list counts as empty. Otherwise each item is converted to a
    // button, in list order, and adds its own view to the container. Click results go to onResult.
    if (isActionListEmpty(actionItems)) {
      return;
    }
    for (int i = 0; i < actionItems.size(); i++) {
      AppScriptButton tempItem = objectMapper.convertValue(actionItems.get(i), AppScriptButton.class);
      tempItem.addAction(actionsContainer, viewHolder, getBlockInfo(), onResult, footerToolbarText);
    }
  }

  public void setupContextualMenu(@NonNull ImageLoader imageLoader, @NonNull ImageView contextualMenuAction, @Nullable FeedContextualMenu contextualMenu) {
    // A null menu leaves the icon untouched. Otherwise the touch area is enlarged by
    // TOUCHABLE_EXTRA_SPACE and the menu icon is loaded with noCacheOptions.
    if (contextualMenu == null) {
      return;
    }

    increaseTouchableAreaOfView(contextualMenuAction, TOUCHABLE_EXTRA_SPACE);
    imageLoader.displayImage(contextualMenu.getIconUrl(), contextualMenuAction, noCacheOptions);
  }

  public static final int TOUCHABLE_EXTRA_SPACE = 100;

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void increaseTouchableAreaOfView(View view, int extraTouchArea) {
    ViewUtils.INSTANCE.changeTouchableAreaOfView(view, extraTouchArea);
  }

  public void setupFooter(MultipleActionBlockData blockData, ViewGroup footerBlockContainer) {
    // Order: the footer block, then its separator, then the action rows. All three read the same
    // actions object.
    setupFooterBlock(blockData.getActions(), footerBlockContainer);
    showOrHideFooterLineSeparator(blockData.getActions());
    setupFooterActions(blockData.getActions());
  }

  public void setupFooterBlock(MultipleActionBlockData.Actions actions, ViewGroup footerBlockContainer) {
    FeedToolbarActions toolbarActions = actions.getFeedToolbarActions();
    // The footer block is shown only when the toolbar actions contain block actions, and hidden
    // otherwise.
    if (hasBlockActions(toolbarActions)) {
      addFooterBlockActions(toolbarActions.getFooterBlock(), footerBlockContainer);
    } else {
      hideFooterBlock();
    }
  }

  public void showOrHideFooterLineSeparator(MultipleActionBlockData.Actions actions) {
    // The separator line tracks footer actions only, not block actions.
    if (hasFooterActions(actions.getFeedToolbarActions())) {
      showFooterBlockLineSeparator();
    } else {
      hideFooterBlockLineSeparator();
    }
  }

  public void setupFooterActions(MultipleActionBlockData.Actions actions) {
    FeedToolbarActions toolbarActions = actions.getFeedToolbarActions();
    // Three cases. With footer actions, the left row is widened and filled with them, and the
    // right row is left as it was. With neither footer nor block actions, the plain left and right
    // lists are used. With block actions only, neither row is touched here.
    if (hasFooterActions(toolbarActions)) {
      expandLeftActionContainerLayout();
      addLeftActions(toolbarActions.getFooterActions());
    } else if (!hasBlockActions(toolbarActions)) {
      addLeftActions(actions.getLeftActions());
      addRightActions(actions.getRightActions());
    }
  }

  @VisibleForTesting
  public void expandLeftActionContainerLayout() {
    // Full width lets the footer actions span the whole row instead of sharing it with the right
    // actions.
    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) viewHolder.mLeftActions.getLayoutParams();
    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    viewHolder.mLeftActions.setLayoutParams(lp);
  }

  public void setupModeratorToolbar(ViewGroup moderatorFooter, List<AppScriptButton> moderatorButtons) {
    // The list must be non-null. An empty list hides the toolbar and its separator. Otherwise the
    // toolbar is emptied and refilled, so repeated calls do not duplicate buttons.
    if (moderatorButtons.isEmpty()) {
      moderatorFooter.setVisibility(View.GONE);
      hideModeratorBlockLineSeparator();
    } else {
      moderatorFooter.setVisibility(View.VISIBLE);
      showModeratorBlockLineSeparator();
      cleanActionsContainer(moderatorFooter);
      addModeratorButtons(moderatorFooter, moderatorButtons);
    }
  }


  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void showModeratorBlockLineSeparator() {
    viewHolder.moderatorBarBlockLineSeparatorView.setVisibility(View.VISIBLE);
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void hideModeratorBlockLineSeparator() {
    viewHolder.moderatorBarBlockLineSeparatorView.setVisibility(View.GONE);
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void addModeratorButtons(ViewGroup moderatorFooter, List<AppScriptButton> moderatorButtons) {
    // Buttons are added in list order and share the row equally through the weights set in
    // initModeratorButtonView.
    Context context = moderatorFooter.getContext();
    ImageLoader imageLoader = getImageLoader();
    for (AppScriptButton moderatorButton : moderatorButtons) {
      // Each icon is loaded asynchronously into the button's image view once the button is built.
      ViewGroup actionLayout = createModeratorButton(context, null, moderatorButton);
      imageLoader.displayImage(moderatorButton.getIconUrl(), (ImageView) actionLayout.findViewById(R.id.feedModeratorActionImage));
      moderatorFooter.addView(actionLayout);
    }
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public ViewGroup createModeratorButton(Context context, Bitmap iconBitmap, AppScriptButton moderatorButton) {
    // The view is built with the given bitmap, which addModeratorButtons passes as null before
    // loading the icon, and then gets a click listener that runs this button's script.
    ViewGroup moderatorButtonView = initModeratorButtonView(context, iconBitmap, moderatorButton.getLabel(), moderatorButton.isSelected());
    initClickListenerForModeratorButton(moderatorButtonView, moderatorButton);
    return moderatorButtonView;
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public ViewGroup initModeratorButtonView(Context context, Bitmap iconBitmap, String label, boolean isSelected) {
    // Inflated with no parent, so the layout params are set by hand. Width 0 with weight 1 gives
    // each button an equal share of a horizontal LinearLayout, for example a third each for three
    // buttons.
    ViewGroup moderatorButtonView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.feed_admin_button, null);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
    layoutParams.gravity = Gravity.CENTER;
    layoutParams.weight = 1F;
    moderatorButtonView.setLayoutParams(layoutParams);
    ImageView iconImageView = moderatorButtonView.findViewById(R.id.feedModeratorActionImage);
    TextView textView = moderatorButtonView.findViewById(R.id.feedModeratorActionLabel);
    textView.setText(label);
    iconImageView.setImageBitmap(iconBitmap);
    // Selected buttons get the selected state, background and text colour. Unselected buttons only
    // get the unselected text colour and keep the inflated background.
    if (isSelected) {
      moderatorButtonView.setSelected(true);
      moderatorButtonView.setBackgroundColor(context.getResources().getColor(R.color.admin_bar_button_background_color_selected));
      textView.setTextColor(context.getResources().getColor(R.color.admin_bar_text_color_selected));
    } else {
      moderatorButtonView.setSelected(false);
      textView.setTextColor(context.getResources().getColor(R.color.admin_bar_text_color_unselected));
    }
    return moderatorButtonView;
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void initClickListenerForModeratorButton(ViewGroup moderatorButtonView, AppScriptButton moderatorButton) {
    // On success, the returned actions become the block's moderator actions and the toolbar is
    // rebuilt on the UI thread. Arrays.asList is a fixed-size view over the array, so sorting it
    // sorts the actions array in place. The second Arrays.asList(actions) therefore sees the same
    // order: orders [2, 1] become [1, 2] in both.
    moderatorButtonView.setOnClickListener(new AppScriptButtonClickListener(moderatorButton, viewHolder, getBlockInfo(), new AppScriptButtonClickListener.OnResult() {
      @Override
      public void onSuccess(BlockViewHolder viewHolder, AppScriptButton clickedButton, BlockInfo blockInfo, AppScriptButton[] actions) {
        viewHolder.blockContentView.post(new Runnable() {
          @Override
          public void run() {
            List<AppScriptButton> sortedActions = Arrays.asList(actions);
            Collections.sort(sortedActions, (o1, o2) -> Integer.compare(o1.getOrder(), o2.getOrder()));
            getBlockData().getActions().setModeratorActions(sortedActions);
            setupModeratorToolbar(((FeedViewHolder) viewHolder).moderatorFooter, Arrays.asList(actions));
          }
        });
      }

      @Override
      public void onError(Throwable th, BlockViewHolder viewHolder, BlockInfo blockInfo) {
        // Moderator script failures are only logged as warnings, and the toolbar stays as it was.
        Timber.w(th);
      }
    }));
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void showFooterBlock() {
    viewHolder.llFooterBlock.setVisibility(View.VISIBLE);
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void hideFooterBlock() {
    viewHolder.llFooterBlock.setVisibility(View.GONE);
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void showFooterBlockLineSeparator() {
    viewHolder.footerBlockLineSeparatorView.setVisibility(View.VISIBLE);
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void hideFooterBlockLineSeparator() {
    viewHolder.footerBlockLineSeparatorView.setVisibility(View.GONE);
  }

  protected void applyBottomPadding() {
    // The smaller padding applies when neither action row is visible, or when inner blocks are
    // visible. Example: left row visible and inner blocks gone gives getBottomPadding(true). The
    // rows' parent must be a ConstraintLayout.
    if ((viewHolder.mLeftActions.getVisibility() != View.VISIBLE && viewHolder.mRightActions.getVisibility() != View.VISIBLE) || viewHolder.llInnerBlocks.getVisibility() == View.VISIBLE) {
      ((ConstraintLayout)viewHolder.mLeftActions.getParent()).setPadding(0, 0, 0, getBottomPadding(false));
    } else {
      ((ConstraintLayout)viewHolder.mLeftActions.getParent()).setPadding(0, 0, 0, getBottomPadding(true));
    }
  }

  /**
   * Subclasses supply the bottom padding in both cases: with actions and without.
   */
  protected abstract int getBottomPadding(boolean hasActions);

  protected void addAttachments(@NonNull ViewGroup llAttachments, List<FeedAttachment> attachmentList) {
    // A null or empty list hides the container. Otherwise it is emptied and rebuilt with one cell
    // per attachment, in order.
    if (attachmentList == null || attachmentList.isEmpty()) {
      llAttachments.setVisibility(View.GONE);
      return;
    }

    llAttachments.setVisibility(View.VISIBLE);
    llAttachments.removeAllViews();

    for (FeedAttachment tempAttach : attachmentList) {
      // Inflating against the container without attaching gives the cell that container's layout
      // params. The cell is added at the end of the loop.
      ViewGroup oAttachCell = (ViewGroup) LayoutInflater.from(llAttachments.getContext()).inflate(R.layout.layout_attachment, llAttachments, false);
      ImageView ivIcon = (ImageView) oAttachCell.findViewById(R.id.ivIcon);

      String url = tempAttach.getIconUrl();

      // An icon is shown only for a non-empty URL, and the hide-on-fail listener handles a failed
      // load.
      if (!Strings.isNullOrEmpty(url)) {
        ivIcon.setVisibility(View.VISIBLE);
        getImageLoader().displayImage(url, ivIcon, noCacheOptions, ImageHelper.getHideOnFailImageListener());
      } else {
        ivIcon.setImageDrawable(null);
        ivIcon.setVisibility(View.GONE);
      }

      // A missing title throws at this point. Cells already added stay, and later attachments are
      // not shown.
      if (Strings.isNullOrEmpty(tempAttach.getTitle())) {
        throw new RuntimeException("Attachment Title must NOT be empty");
      }

      TextView tvTitle = (TextView) oAttachCell.findViewById(R.id.tvTitle);
      tvTitle.setText(tempAttach.getTitle());

      // The subtitle is optional, and its view is hidden when empty.
      if (!Strings.isNullOrEmpty(tempAttach.getSubtitle())) {
        TextView tvDescription = (TextView) oAttachCell.findViewById(R.id.tvDescription);
        tvDescription.setText(tempAttach.getSubtitle());
      } else {
        oAttachCell.findViewById(R.id.tvDescription).setVisibility(View.GONE);
      }

      // Only attachments with an action get a click listener. It runs the action's script with a
      // copy of its params and ignores the result.
      if (tempAttach.getAction() != null) {
        oAttachCell.setOnClickListener(view -> {

          AsExecutor asExecutor = AsExecutor.getInstance();

          try {
            Map<String, Object> params = new HashMap<>();
            params.putAll(tempAttach.getAction().getParams());
            asExecutor.runScript(AppScripts.INSTANCE.getJsSourceCode(tempAttach.getAction().getJsPath()),
              params, tempAttach.getAction().getJsPath(), new OnScriptExecutedCallBack() {
                @Override
                public void onSuccessResult(Object resultObject) {
                }

                @Override
                public void onErrorResult(Throwable throwable) {
                }
              });
          } catch (IOException e) {
            e.printStackTrace();
          }
        });
      }

      llAttachments.addView(oAttachCell);
    }
  }

  protected void showContextualMenu(View contextualMenuAction, FeedContextualMenu contextualMenu) {
    // The popup is anchored to the menu icon. Items are matched back to actions by label when
    // clicked.
    PopupMenu contextualMenuView = new PopupMenu(contextualMenuAction.getContext(), contextualMenuAction);
    addContextualMenuItems(contextualMenuView, contextualMenu.getActions());
    contextualMenuView.setOnMenuItemClickListener(getContextualMenuItemClickListener(contextualMenu.getActions()));
    contextualMenuView.show();
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void addContextualMenuItems(PopupMenu contextualMenuView, List<FeedContextualMenuAction> menuActions) {
    for (FeedContextualMenuAction menuAction : menuActions) {
      contextualMenuView.getMenu().add(menuAction.getLabel());
    }
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public PopupMenu.OnMenuItemClickListener getContextualMenuItemClickListener(List<FeedContextualMenuAction> menuActions) {
    // Every action whose label equals the clicked title runs, so duplicate labels run several
    // scripts. TextUtils.equals compares the String label with the CharSequence title by
    // characters. Returning false leaves the click unconsumed.
    return menuItem -> {
      Observable
        .fromIterable(menuActions)
        .filter(menuAction -> TextUtils.equals(menuAction.getLabel(), menuItem.getTitle()))
        .subscribe(menuAction -> runContextualMenuAppScript(menuAction));
      return false;
    };
  }

  /**
   * extracted into method only to facilitate testing
   */
  @VisibleForTesting
  public void runContextualMenuAppScript(FeedContextualMenuAction menuAction) {
    // The result is ignored and errors are logged as warnings.
    AppScriptInfo info = AppScriptInfo.fromPathAndParams(menuAction.getPath(), menuAction.getParams());
    AsExecutor.getInstance().runScript(info, new OnScriptExecutedCallBack() {
      @Override
      public void onSuccessResult(Object results) {
        // nothing to do
      }

      @Override
      public void onErrorResult(Throwable error) {
        Timber.w(error);
      }
    });
  }

  @Override
  protected void removeBlockClickFeedback() {
    super.removeBlockClickFeedback();
    // After the base removes the click feedback, the content view is also made non-clickable.
    viewHolder.blockContentView.setClickable(false);
  }

  @Override
  public void onReloadTriggered() {
  }

  /**
   * Resumes the video playback, if a player is set up
   */
  @Override
  public void onBlockVisible() {
    // The video resumes only when a player helper exists, that is after initialize has run with a
    // uri.
    super.onBlockVisible();

    resumeVideoEventually();
  }

  private void resumeVideoEventually() {
    if (viewHolder.exoPlayerViewHelper != null) {
      viewHolder.play();
    }
  }

  /**
   * Pauses the video playback, if a player is set up
   */
  @Override
  public void onBlockHidden() {
    // The player is paused only when a helper exists. Without one, nothing happens.
    super.onBlockHidden();

    pauseVideoEventually();
  }

  private void pauseVideoEventually() {
    if (viewHolder.exoPlayerViewHelper != null) {
      viewHolder.exoPlayerViewHelper.pause();
    }
  }

  @VisibleForTesting
  public void setViewHolder(H viewHolder) {
    this.viewHolder = viewHolder;
  }

  /**
   * Holds the shared view references and acts as Toro's player for the block's video. The creator
   * sets videoUri and isAutoPlayVideo before Toro calls initialize, then play, pause and release.
   */
  public static class FeedViewHolder extends BlockCreator.BlockViewHolder implements ToroPlayer {

    /**
     * ExoPlayer's PlayerView treats a timeout of zero or less as never hiding the controller.
     */
    private static final int VIDEO_CONTROLLER_INDEFINITELY_TIMEOUT = -1;
    final TextView supplementaryText;
    protected LinearLayout mLeftActions;
    protected LinearLayout mRightActions;
    protected LinearLayout llFooterBlock;
    final View footerBlockLineSeparatorView;
    final View moderatorBarBlockLineSeparatorView;
    protected final LinearLayout moderatorFooter;
    protected final LinearLayout llAttachments;
    protected final LinearLayout llInnerBlocks;
    protected ConstraintLayout mainLayout;
    final RelativeLayout imageLayout;
    final ImageView imageView;
    final ProgressBar imageProgress;
    final PlayerView playerVideoView;
    Uri videoUri;
    boolean isAutoPlayVideo;
    protected ExoPlayerViewHelper exoPlayerViewHelper;

    /**
     * Hides the spinner once playback is requested, and swaps the thumbnail out when the first
     * frame is drawn.
     */
    private Playable.EventListener playableEventListener = new Playable.DefaultEventListener() {
      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playWhenReady) {
          hideProgressBar();
        }
      }

      @Override
      public void onRenderedFirstFrame() {
        super.onRenderedFirstFrame();
        hideThumbnail();
      }
    };

    public FeedViewHolder(ViewGroup parent) {
      super(parent);

      // Views are looked up in the parent layout. An id missing from a layout leaves its field
      // null.
      mainLayout = parent.findViewById(R.id.tvMainLayout);
      supplementaryText = parent.findViewById(R.id.tvSupplementary);
      llFooterBlock = parent.findViewById(R.id.llFooterBlock);
      footerBlockLineSeparatorView = parent.findViewById(R.id.footerBlockLineSeparator);
      mLeftActions = parent.findViewById(R.id.llLeftActions);
      mRightActions = parent.findViewById(R.id.llRightActions);
      moderatorBarBlockLineSeparatorView = parent.findViewById(R.id.moderatorBarBlockLineSeparator);
      moderatorFooter = parent.findViewById(R.id.llModeratorFooter);
      llAttachments = parent.findViewById(R.id.llAttachments);
      llInnerBlocks = parent.findViewById(R.id.llInnerBlocks);
      imageLayout = parent.findViewById(R.id.rlImage);
      imageView = parent.findViewById(R.id.ivImage);
      imageProgress = parent.findViewById(R.id.imageProgress);
      playerVideoView = parent.findViewById(R.id.pvVideo);
    }

    @NonNull
    @Override
    public View getPlayerView() {
      return playerVideoView;
    }

    @NonNull
    @Override
    public PlaybackInfo getCurrentPlaybackInfo() {
      // Without a helper, a fresh PlaybackInfo is returned, so Toro gets a default state.
      return exoPlayerViewHelper != null ? exoPlayerViewHelper.getLatestPlaybackInfo() : new PlaybackInfo();
    }

    @Override
    public void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo) {
      // Without a uri, no helper is created, and play, pause and isPlaying do nothing.
      if (videoUri == null || videoUri.getPath().isEmpty()) {
        return;
      }

      // An existing helper is reused. Every call re-initializes it, shows the spinner, attaches
      // listeners and sets the repeat mode.
      if (exoPlayerViewHelper == null) {

        exoPlayerViewHelper = new ExoPlayerViewHelper(this, videoUri);
      }
      exoPlayerViewHelper.initialize(container, playbackInfo);
      showProgressBar();
      addListeners();
      setVideoPlayerRepeatMode();

    }

    @SuppressLint("ClickableViewAccessibility")
    private void addListeners() {
      exoPlayerViewHelper.addEventListener(playableEventListener);
      // A tap is a down followed by an up within the system tap timeout, and it opens the
      // full-screen video. Returning true consumes every event, so the PlayerView's own touch
      // handling does not run.
      playerVideoView.setOnTouchListener(new View.OnTouchListener() {
        private long startClickTime;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            startClickTime = System.currentTimeMillis();
          } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            long clickDuration = System.currentTimeMillis() - startClickTime;
            // Example: if the tap timeout were 100 ms, a 60 ms press opens the video and a 150 ms
            // press does not.
            if (clickDuration < ViewConfiguration.getTapTimeout()) {
              showExpandedVideoDialog();
            }
          }
          return true;
        }
      });
    }

    private void setVideoPlayerRepeatMode() {
      // Autoplay videos loop the current item. Other videos play once.
      if (isAutoPlayVideo) {
        playerVideoView.getPlayer().setRepeatMode(Player.REPEAT_MODE_ONE);
      } else {
        playerVideoView.getPlayer().setRepeatMode(Player.REPEAT_MODE_OFF);
      }
    }

    private void showExpandedVideoDialog() {
      Activity activity = ContextHelper.searchForActivity(playerVideoView.getContext());
      // The full-screen video opens only from a PrireRoActivity. Otherwise a tap does nothing.
      if (activity != null && activity instanceof PrireRoActivity) {
        PrireRoActivity realActivity = (PrireRoActivity) activity;
        FeedHelper.showFullScreenVideo(realActivity.getSupportFragmentManager(), videoUri);
      }
    }

    @Override
    public void play() {
      if (exoPlayerViewHelper != null) {
        // Playback always starts muted. Non-autoplay videos then show a controller that never
        // hides and are paused at once, so they wait for the user.
        shouldMuteVideo(true);
        exoPlayerViewHelper.play();
        if (!isAutoPlayVideo) {
          showVideoControls();
        }
      }
    }

    private void showVideoControls() {
      playerVideoView.setUseController(true);
      playerVideoView.setControllerAutoShow(false);
      playerVideoView.setControllerShowTimeoutMs(VIDEO_CONTROLLER_INDEFINITELY_TIMEOUT);
      playerVideoView.setControllerHideOnTouch(false);
      playerVideoView.showController();
      exoPlayerViewHelper.pause();
    }

    @Override
    public void pause() {
      if (exoPlayerViewHelper != null) {
        exoPlayerViewHelper.pause();
      }
    }

    @Override
    public boolean isPlaying() {
      return exoPlayerViewHelper != null && exoPlayerViewHelper.isPlaying();
    }

    @Override
    public void release() {
      // The listener is removed before release, and the helper is cleared so the next initialize
      // builds a new one. The thumbnail comes back to cover the empty player.
      if (exoPlayerViewHelper != null) {
        exoPlayerViewHelper.removeEventListener(playableEventListener);
        exoPlayerViewHelper.release();
        exoPlayerViewHelper = null;
      }
      showThumbnail();
    }

    @Override
    public boolean wantsToPlay() {
      // Asks to play only when the visible-area offset of the item within its parent is at least
      // 0.85.
      return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
    }

    @Override
    public int getPlayerOrder() {
      // Toro orders candidate players by adapter position.
      return getAdapterPosition();
    }

    /**
     * Sets the volume to 0 when mute is true and to 1 otherwise. It does nothing without a helper.
     */
    private void shouldMuteVideo(boolean mute) {
      if (exoPlayerViewHelper != null) {
        if (mute) {
          exoPlayerViewHelper.setVolume(0f);
        } else {
          exoPlayerViewHelper.setVolume(1f);
        }
      }
    }

    private void showProgressBar() {
      // The spinner is indeterminate while loading, and hidden again once playback is requested.
      imageProgress.setIndeterminate(true);
      imageProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
      imageProgress.setIndeterminate(false);
      imageProgress.setVisibility(View.GONE);
    }

    private void hideThumbnail() {
      // INVISIBLE keeps the thumbnail's layout space, so the video area does not collapse.
      imageView.setVisibility(View.INVISIBLE);
    }

    private void showThumbnail() {
      imageView.setVisibility(View.VISIBLE);
    }

  }

}
