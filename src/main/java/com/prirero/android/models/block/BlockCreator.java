package com.prirero.android.models.block;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Verify;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.SimpleDelayedAppReloadReceiver;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.DoNotRenderValues;
import com.prirero.android.utils.ReloadTriggers;
import com.prirero.android.utils.RenderValues;

import java.util.concurrent.CountDownLatch;

/**
 * A block creator is used to setup {@link BlockInfo} and get its content transferred to the UI. It
 * also connects its specific block to its actions.
 *
 * @param <C> a type for the block content. See {@link BlockContent}
 * @param <A> a type for the actions of this block
 * @param <H> a type for the holder of UI elements which lives a lifecycle of the view created by
 *            BlockCreator#createNewBlockView
 */
public abstract class BlockCreator<C extends BlockContent, A, H extends BlockCreator.BlockViewHolder> {
	/**
	 * Initial count of the loading latch. While a load is pending the latch still holds this
	 * count, which is what loadLazyBlockData checks to refuse starting a second load.
	 */
	private static final int MAX_SIMULTANEOUS_DATA_LOADING = 1;
	private static final long MAX_SECONDS_TO_LAZY_DATA_LOADING = 5;
	protected static final ThemeHelper themeHelper = ThemeHelper.getInstance();
	protected static final String TAG = BlockCreator.class.getSimpleName();

	/**
	 * Shared by every block. It adds the click action to the accessibility node of any view it is
	 * set on, so accessibility services offer that view as clickable.
	 */
	protected static AccessibilityDelegateCompat accessibilityClickDelegate = new AccessibilityDelegateCompat() {
		@Override
		public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
			super.onInitializeAccessibilityNodeInfo(host, info);
			info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
		}
	};

	public H viewHolder;
	private BaseAppReloadReceiver updateReceiver;

	protected JsonNode navThemeDirectives;

	protected final PrireRoApplication app = PrireRoApplication.getInstance();

	protected final DisplayImageOptions cacheOnDiskOptions = app
			.getImageOptionBuilder()
			.cacheOnDisk(true)
			.build();

	protected final DisplayImageOptions noCacheOptions = app
			.getImageOptionBuilder()
			.cacheOnDisk(false)
			.cacheInMemory(false)
			.build();

	// Render values used for Mustache rendering; DoNotRenderValues when the data source disables rendering
	protected RenderValues rv = new RenderValues();

	private BlockInfo<C, A> blockInfo;

	// Block data (i.e. content) that is not embedded in the block info is loaded lazily through
	// loadLazyBlockData(), which takes a callback invoked once the data has been loaded.
	// There is no way to unload data.
	private BlockData<C, A> lazyblockData;
	/**
	 * Null until loadLazyBlockData is first called. It then holds 1 while a lazy load is pending
	 * and 0 once the loaded data has arrived.
	 */
	private CountDownLatch lazyDataLoadingLatch;

	protected boolean elevated;

	private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(app);

	protected BlockCreator() { }

	public interface BlockDataLoadedListener {
		void onBlockDataLoaded();
	}

	/**
	 * Makes block data available, then calls the listener. With embedded data the listener runs
	 * synchronously and no source is queried. A call made while a lazy load is still pending
	 * returns at once, and its listener is never called.
	 */
	public void loadLazyBlockData(final BlockDataLoadedListener blockDataLoadedListener) {
		// Don't start if lazy loading has been already initiated
		if (lazyDataLoadingLatch != null && lazyDataLoadingLatch.getCount() == MAX_SIMULTANEOUS_DATA_LOADING) {
			return;
		}

		// Created before the embedded-data check so that getLazyBlockData sees loading as started
		// in either case.
		lazyDataLoadingLatch = new CountDownLatch(MAX_SIMULTANEOUS_DATA_LOADING);

		if (blockInfo.getEmbeddedBlockData() != null) {
			lazyDataLoadingLatch.countDown();
			blockDataLoadedListener.onBlockDataLoaded();
			return;
		}

		blockInfo.getSourceLoader().loadTypedSource(blockInfo.getLazyDataType(), new TypedSourceConsumer<BlockData<C, A>>() {
			@Override
			public void onTypedSourceLoaded(BlockData<C, A> data) {
				// Counted down before initBlockData, so a null result still ends this load and a
				// later call can start a new one. The listener is not reached in that case.
				lazyDataLoadingLatch.countDown();

				initBlockData(data);
				blockDataLoadedListener.onBlockDataLoaded();
			}
		});
	}

	final BlockCreator<C, A, H> initInfo(BlockInfo<C, A> blockInfo) {
		this.blockInfo = blockInfo;
		return this;
	}

	/**
	 * Rejects null data with a NullPointerException naming the block id, and keeps any earlier
	 * lazy data.
	 */
	private BlockCreator initBlockData(@NonNull BlockData<C, A> lazyblockData) throws NullPointerException {
		Preconditions.checkNotNull(lazyblockData, "Null lazy block data for id: " + getId());
		this.lazyblockData = lazyblockData;

		return this;
	}

	public BlockCreator withNavThemeDirectives(JsonNode navThemeDirectives) {
		this.navThemeDirectives = navThemeDirectives;

		return this;
	}

	/**
	 * Returns the block data embedded in the block info, or the lazily loaded block data otherwise.
	 * Lazy data loading must have been started before.
	 */
	@NonNull
	public BlockData<C, A> getBlockData() {
		// Embedded data always takes precedence. Lazy data is consulted only when the info carries
		// none.
		if (blockInfo.getEmbeddedBlockData() != null) {
			return blockInfo.getEmbeddedBlockData();
		}

		return getLazyBlockData();
	}

	private BlockData<C, A> getLazyBlockData() {
		// Throws when loading was never started. Returns null while a started load has not
		// delivered data yet.
		Verify.verifyNotNull(lazyDataLoadingLatch, "Lazy data loading was never started");

		return lazyblockData;
	}

	public C getBlockContent() {
		return getBlockData().getContent();
	}

	public BlockInfo getBlockInfo() {
		return blockInfo;
	}

	public String getId() {
		return blockInfo.getId();
	}

	public BlockInfo.UiInfo getUiInfo() {
		return blockInfo.getUiInfo();
	}

	private BlockType getBlockType() {
		return blockInfo.getBlockType();
	}

	protected ReloadTriggers getReloadTriggers() {
		// Without a data source the block gets an empty set of reload triggers.
		return blockInfo.getDataSource() != null ? blockInfo.getDataSource().getReloadTriggers() : new ReloadTriggers();
	}

	public String getBlockInputKey() {
		return blockInfo.getBlockInputKey();
	}

	public BlockCreator createNewBlockView(ViewGroup parent, int viewId) {
		return createNewBlockView(parent, viewId, null);
	}

	/**
	 * Creates a {@link #viewHolder} for this creator. Its state is only partially setup. To fully
	 * setup the view, call {@link #setupBlockView()} right after this.
	 *
	 * @param parent           parent view group of the new view
	 * @param viewId           id for the root view
	 * @param elevatedOverride whether the root view should be elevated; can be null to use the default
	 * @return returns this for convenience
	 */
	public BlockCreator createNewBlockView(ViewGroup parent, int viewId, Boolean elevatedOverride) {
		int viewType = blockInfo.getBlockType().getViewType();

		// Elevation is chosen in this priority order: the explicit override, then a "card" flag in
		// the embedded block theme, then the block type default.
		if (elevatedOverride != null) {
			elevated = elevatedOverride;
		} else {
			elevated = blockInfo.getBlockType().isDefaultElevation();

			// Apply the block theme to elevation
			try {
				// Blocks without embedded data, or without a theme, throw here and are caught,
				// which keeps the type default. A lazily loaded theme is never consulted for
				// elevation.
				BlockData blockData = blockInfo.getEmbeddedBlockData();

				if (blockData.getBlockTheme().has("card")) {
					elevated = blockData.getBlockTheme().get("card").asBoolean();
				}
			} catch (Exception e) {
				// No usable block theme -> carry on with default elevation
			}
		}

		// Unchecked cast: nothing here verifies that the holder built for this view type is an H.
		viewHolder = (H) BlockType.fromViewType(viewType).createBlockViewHolder(parent, elevated);
		viewHolder.blockContentView.setId(viewId);

		return this;
	}

	public BlockCreator adjustViewHeight() {
		// Assumes the block view's layout params carry margins.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.blockContentView.getLayoutParams();
		int margin = (int) viewHolder.blockContentView.getContext().getResources().getDimension(R.dimen.cardview_margin);

		if (getBlockType() != BlockType.BANNER_IMAGE) {
			// Full side margins, half top and bottom margins for non-banner blocks
			params.setMargins(margin, margin / 2, margin, margin / 2);
		} else {
			// Banner blocks only get a half bottom margin
			params.bottomMargin = margin / 2;
		}

		// Not idempotent: each call multiplies params.height again, so call it once per new view.
		// This only makes sense for a fixed pixel height. BANNER has multiplier 1 and comes out
		// unchanged.
		if (getViewHeight() != BlockInfo.UiInfo.Height.SINGLE) {
			int blockMultiplier = getViewHeight().getHeightMultiplier();

			// Adjust blocks height as to include space taken by top and bottom margins.
			params.height *= blockMultiplier;
			// Adds back the gaps a multi-row block spans, at two half margins per gap. Example:
			// margin 16, height 100 and DOUBLE give 100 * 2 + 8 * 2 * 1 = 216. An odd margin of 15
			// gives 7 * 2 = 14 per gap, matching the integer half margins set above.
			params.height += margin / 2 * 2 * (blockMultiplier - 1);
		}

		return this;
	}

	protected String optionalRender(String value) {
		// Rendering is skipped only when a data source exists and opts out. Blocks without a data
		// source are always rendered.
		if (blockInfo.getDataSource() != null && !blockInfo.getDataSource().shouldRenderResponse()) {
			return value;
		} else {
			return obligatoryRender(value);
		}
	}

	private String obligatoryRender(String value) {
		return MustacheHelper.execute(value, getRv());
	}

	/**
	 * Sets up the {@link #viewHolder} again.
	 *
	 * @return this for convenience
	 */
	public BlockCreator reSetupBlockView() {
		return setupBlockView();
	}

	/**
	 * Sets up the {@link #viewHolder}.
	 *
	 * @return this for convenience
	 * @see #reSetupBlockView
	 */
	public BlockCreator setupBlockView() {
		// fresh render values for this setup
		newRv();

		if (viewHolder.titleView != null) {
			// Needs block data. Throws if lazy loading was never started, and fails on null
			// content while a load is still pending.
			viewHolder.titleView.setText(optionalRender(getBlockContent().getTitleText()));
		}

		setupActions();

		return this;
	}

	/**
	 * Applies the block theme directives to the title and the background of the block view.
	 *
	 * @return this for convenience
	 */
	public BlockCreator themeBlockView() {
		JsonNode blockDirectives = getBlockDirectives();

		Themer.themeTextView("title", viewHolder.titleView, blockDirectives);
		Themer.themeBackgroundView(viewHolder.blockContentView, blockDirectives);

		return this;
	}

	public BlockCreator reThemeBlockView() {
		themeBlockView();
		return this;
	}

	public ViewGroup getBlockView() {
		return viewHolder.blockContentView;
	}

	/**
	 * @return can be null but should be not null if block has a valid input
	 */
	public Object getBlockInputValue() {
		return viewHolder.getInputValue();
	}

	/**
	 * Each call builds a new receiver and replaces the stored one, so only the latest registration
	 * can be undone by unregisterFromChanges. Pair each call with one unregister.
	 */
	public BlockCreator registerReloadTriggers() {
		updateReceiver = getBlockReloadReceiver();

		broadcastManager.registerReceiver(
				updateReceiver, new AppReloadFilter(getReloadTriggers())
		);

		return this;
	}

	@NonNull
	protected BaseAppReloadReceiver getBlockReloadReceiver() {
		return new SimpleDelayedAppReloadReceiver() {
			@Override
			public void onReloadTriggered() {
				BlockCreator.this.onReloadTriggered();
			}
		};
	}

	public BlockCreator withViewHolder(H viewHolder) {
		this.viewHolder = viewHolder;

		return this;
	}

	protected static ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	public void unregisterFromChanges() {
		broadcastManager.unregisterReceiver(updateReceiver);
	}

	public void onReloadTriggered() {
		// Reloads are dropped, not deferred, while the service manager is sleeping.
		if (ServiceManager.getInstance().isSleeping()) {
			return;
		}

		// The view is set up again before theming, so the theme lands on the refreshed views and
		// uses the theme of the newly loaded data.
		loadLazyBlockData(() -> {
			reSetupBlockView();
			themeBlockView();
		});
	}

	protected abstract BlockCreator setupActions();

	public void onBlockHidden() { }

	public void onBlockVisible() { }

	/**
	 * Does nothing by default; may be overridden to remove touch feedback from the block view.
	 */
	protected void removeBlockClickFeedback() {
	}

	protected JsonNode getBlockDirectives() {
		return themeHelper
				.getEventTheme()
				.getBlock(
						getBlockType(),
						navThemeDirectives,
						getBlockThemeOverrideDirectives()
				);
	}

	public ThemeHelper getThemeHelper() {
		return themeHelper;
	}

	/**
	 * @see BlockInfo.UiInfo#getHeight()
	 */
	protected BlockInfo.UiInfo.Height getViewHeight() {
		BlockInfo.UiInfo.Height height = blockInfo.getUiInfo().getHeight();

		if (height == null) {
			// Default value is single
			height = BlockInfo.UiInfo.Height.SINGLE;
		}

		return height;
	}

	public boolean isFromBlockInfo(BlockInfo blockInfo) {
		return this.blockInfo.equals(blockInfo);
	}

	/**
	 * Replaces the reference to the {@link BlockInfo} of this creator.
	 *
	 * @param blockInfo updated BlockInfo
	 * @return this BlockCreator for continued method chaining
	 */
	public BlockCreator withUpdatedBlockInfo(BlockInfo<C, A> blockInfo) {
		return initInfo(blockInfo);
	}

	public BlockCreator withNewViewId(int viewId) {
		viewHolder.blockContentView.setId(viewId);

		return this;
	}

	private void newRv() {
		if (blockInfo.getDataSource() != null && !blockInfo.getDataSource().shouldRenderResponse()) {
			// One shared instance is used whenever the data source opts out of rendering.
			// Otherwise a fresh instance is made so values from a previous setup are not reused.
			rv = DoNotRenderValues.instance;
		} else {
			rv = new RenderValues();
		}
	}

	protected RenderValues getRv() {
		// Rebuilds the values on demand if they were cleared, using the same rule as
		// setupBlockView.
		if (rv == null) {
			newRv();
		}

		return rv;
	}

	public A getActions() {
		return getBlockData().getActions();
	}

	private JsonNode getBlockThemeOverrideDirectives() {
		// If lazy data has not been delivered yet, or the data has no theme, this yields a
		// MissingNode, so only the type and navigation directives apply.
		return getBlockData() != null && getBlockData().getBlockTheme() != null
				? getBlockData().getBlockTheme()
				: MissingNode.getInstance();
	}

	/**
	 * Two creators are equal when they are of the same class and have equal block info, block
	 * content and actions.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		BlockCreator<?, ?, ?> that = (BlockCreator<?, ?, ?>) o;

		// Equality and hashCode read the block content and actions, so both need block data.
		// Calling them before lazy loading has started throws.
		return !(!Objects.equal(blockInfo, that.blockInfo)
				|| !Objects.equal(getBlockContent(), that.getBlockContent())
				|| !Objects.equal(getActions(), that.getActions()));
	}

	/**
	 * See {@link #equals(Object)}.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(blockInfo, getBlockContent(), getActions());
	}

	/**
	 * Whether the current height of the block view equals the single block height.
	 */
	protected boolean isSingleHeightBlock() {
		// Compared with the dimension in whole pixels, as the layout sizes the view.
		return viewHolder.blockContentView.getHeight()
				== viewHolder.blockContentView.getContext().getResources().getDimensionPixelSize(R.dimen.block_height);
	}

	public void validate() {
		// No-op
	}

	/**
	 * Holds the views of a block.
	 *
	 * @see #viewHolder
	 */
	public static class BlockViewHolder extends RecyclerView.ViewHolder {
		public final ViewGroup blockContentView;
		public final TextView titleView;
		private BlockCreator blockCreator;

		public BlockCreator getBlockCreator() {
			return blockCreator;
		}

		public void setBlockCreator(BlockCreator blockCreator) {
			this.blockCreator = blockCreator;
		}

		private void setBlockViewId(int viewId) {
			blockContentView.setId(viewId);
		}

		public BlockViewHolder(ViewGroup blockContentView) {
			super(blockContentView);
			this.blockContentView = blockContentView;
			// getBlockTitleId is overridable and runs from this constructor, before subclass
			// fields are initialised, so overrides must return a constant. titleView is null when
			// the layout has no such view.
			titleView = (TextView) blockContentView.findViewById(getBlockTitleId());
		}

		protected int getBlockTitleId() {
			return R.id.block_title;
		}

		public void onViewRecycled() { }

		public Object getInputValue() {
			return null;
		}
	}
}
