/*
 * Lays out a navigation screen of blocks inside a RelativeLayout wrapped in a sticky scroll view.
 * Blocks form either one full-width column or two columns split by an inflated middle view.
 * setupViews rebuilds the container from the current block infos, reusing a cached block creator
 * when one matches an info and building a new one otherwise. It then unregisters creators that are
 * no longer used; the creator list itself lives on the nav fragment. placeView gives each block
 * RelativeLayout rules by tracking each column's last view and summed height multiplier, so blocks
 * must be placed in order, with position data cleared before a fresh pass.
 */
package com.prirero.android.ui.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.fragments.BlocksNavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;

public class BlocksFragmentView extends NavFragmentView<NavDoc, BlocksNavFragment> {
    protected static final String TAG = "BlocksFragmentView";

    /**
     * Records the layout mode used by the last placeView; reSetupViews compares it with the app
     * setting to decide whether blocks must be placed again.
     */
    private boolean isDualColumnHome;

    private BlocksViewHolder blocksViewHolder;
    /**
     * Stays null until setBlockInfos is called, and setupViews does nothing while it is null.
     */
    private List<BlockInfo> blockInfos;

    public BlocksFragmentView(BlocksNavFragment fragment, NavDoc doc, View view) {
        super(fragment, doc, view);
        // The holder must exist before themeViews, which themes the holder's container and scroll
        // view.
        this.blocksViewHolder = new BlocksViewHolder(getView());

        themeViews();
    }

    /**
     * Resets column tracking so the next placed block starts at the top of both columns. It also
     * strips the position rules from every cached creator, because addRule adds to existing rules
     * and old BELOW or LEFT_OF rules would otherwise mix with new ones.
     */
    public void clearBlocksPositionData() {
        blocksViewHolder.lastLeftView = null;
        blocksViewHolder.lastRightView = null;
        blocksViewHolder.leftColumnHeight = 0;
        blocksViewHolder.rightColumnHeight = 0;
        blocksViewHolder.groupBelowPrevious = GroupBelowPrevious.NONE;
        for(BlockCreator oldBlockCreator : getBlockCreators()) {
            cleanPositionRules(oldBlockCreator);
        }
    }

    @Override
    public BlocksViewHolder getViewHolder() {
        return blocksViewHolder;
    }

    public List<BlockInfo> getBlockInfos() {
        return blockInfos;
    }

    public void setBlockInfos(List<BlockInfo> blockInfos) {
        this.blockInfos = blockInfos;
    }

    @Override
    public synchronized void setupViews() {
        if (getBlockInfos() == null) {
            return;
        }
        // Empties the container and re-adds the middle view first, since left and right blocks
        // anchor their LEFT_OF and RIGHT_OF rules to it.
        reStartAddingBlocks();


        final List<BlockCreator> modifiedCachedBlockCreators = new ArrayList<>();
        JsonNode navThemeDirectives = getNavThemeDirectives();
        // Incremented before use, so the first block receives 1; the value goes to both the create
        // and the reuse path.
        int index = 0;
        for (final BlockInfo aBlockInfo : getBlockInfos()) {
            final BlockCreator blockCreator;
            final BlockCreator cachedBlockCreator = getCachedBlockCreator(aBlockInfo);
            index++;
            try {
                // No cached creator matches this info, so a fresh block view is created, themed,
                // registered for reload triggers and sized.
                if (cachedBlockCreator == null) {
                    blockCreator = aBlockInfo.getNewBlockCreator()
                            .createNewBlockView(blocksViewHolder.blocksContainer, index)
                            .withNavThemeDirectives(navThemeDirectives)
                            .registerReloadTriggers()
                            .adjustViewHeight();
                } else {
                    // A cached creator keeps its existing view and only takes the new info and
                    // position.
                    blockCreator = cachedBlockCreator
                            .withUpdatedBlockInfo(aBlockInfo)
                            .withNewViewId(index);
                }

                // Setup and theming are handed to loadLazyBlockData as a callback instead of being
                // run directly here.
                blockCreator.loadLazyBlockData(() -> blockCreator
                        .setupBlockView()
                        .themeBlockView());

                // Placement happens before the view is added, so its layout params already carry
                // the column rules.
                placeView(blockCreator);
                // A reused view may still have a parent, and Android does not let a view be added
                // to a second parent, so it is detached first.
                if (blockCreator.getBlockView().getParent() != null) {
                    ((ViewGroup) blockCreator.getBlockView().getParent()).removeView(blockCreator.getBlockView());
                }
                blocksViewHolder.blocksContainer.addView(blockCreator.getBlockView());
                modifiedCachedBlockCreators.add(blockCreator);
            } catch (NullPointerException e) {
                PrireRoLog.e(TAG, "Malformed block's data found for: " + aBlockInfo.getId(), e);
            }

        }

        /* Making sure the cached block creators (AKA views) no longer used
        have their reload triggers deregistered
         */
        getBlockCreators().removeAll(modifiedCachedBlockCreators);
        // After removeAll, the list holds only creators that this pass did not use.
        for (BlockCreator blockCreator : getBlockCreators()) {
            blockCreator.unregisterFromChanges();
        }
        getBlockCreators().clear();
        // The fragment's list now holds exactly this pass's creators, in screen order.
        getBlockCreators().addAll(modifiedCachedBlockCreators); // Rebuild list
    }

    /**
     * Refreshes every block view in place. Blocks are positioned again only when the dual-column
     * setting differs from the one last used by placeView; they stay in the container and only
     * their rules change.
     */
    public void reSetupViews() {
        for (BlockCreator aBlockCreator : getBlockCreators()) {
            aBlockCreator.reSetupBlockView();
        }

        if (isDualColumnHome != mApp.isDualColumnHome()) {
            clearBlocksPositionData();
            for (BlockCreator aBlockCreator : getBlockCreators()) {
                placeView(aBlockCreator);
            }
            blocksViewHolder.scroll.notifyStickyAttributeChanged();
        }
    }

    /**
     * Linear search that returns the first creator matching the info, or null when none does.
     */
    public BlockCreator getCachedBlockCreator(BlockInfo blockInfo) {
        for (BlockCreator aBlockCreator : getBlockCreators()) {
            if(aBlockCreator.isFromBlockInfo(blockInfo)) {
                return aBlockCreator;
            }
        }

        return null;
    }

    public void unregisterBlocksFromChanges() {
        for (BlockCreator blockCreator : getBlockCreators()) {
            blockCreator.unregisterFromChanges();
        }
    }

    public void onVisible() {
        for (BlockCreator blockCreator : getBlockCreators()) {
            blockCreator.onBlockVisible();
        }
    }

    public void onHide() {
        for (BlockCreator blockCreator : getBlockCreators()) {
            blockCreator.onBlockHidden();
        }
    }

    /**
     * Empties the list without unregistering the creators from changes.
     */
    public void clearCachedBlockCreators() {
        getBlockCreators().clear();
    }

    /**
     * Removes every rule listed in HomePositionRules from the block's params; other rules are left
     * as they are.
     */
    private void cleanPositionRules(BlockCreator oldBlockCreator) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) oldBlockCreator.getBlockView().getLayoutParams();
        for (HomePositionRules rule : HomePositionRules.values()) {
            layoutParams.removeRule(rule.getRelativeLayoutRuleValue());
        }
    }

    private void reStartAddingBlocks() {
        blocksViewHolder.blocksContainer.removeAllViews();
        blocksViewHolder.scroll.notifyStickyAttributeChanged();
        // recalculating the view height
        clearBlocksPositionData();
        // Inflated without attaching to root and then added, so it gets layout params from the
        // container.
        LayoutInflater inflater = getFragment().getActivity().getLayoutInflater();
        blocksViewHolder.screenMiddleView = inflater.inflate(R.layout.fragment_blocks_nav_middle_view, blocksViewHolder.blocksContainer, false);
        blocksViewHolder.blocksContainer.addView(blocksViewHolder.screenMiddleView);
    }

    /**
     * In single-column mode every block spans the width. In dual mode, with both columns at 0: a
     * HALF block goes left (left=h); a second HALF block then sees left>right and goes right. A
     * FULL block arriving while the columns are equal, or any non-HALF block while they differ,
     * spans both columns.
     */
    private void placeView(BlockCreator blockCreator) {

        ViewGroup blockView = blockCreator.getBlockView();

        BlockInfo.UiInfo uiInfo = blockCreator.getUiInfo();
        BlockInfo.UiInfo.Width width = uiInfo.getWidth();
        // The height multiplier is added to the column totals, so heights are counted in block
        // units, not pixels.
        int blockHeight = uiInfo.getHeight().getHeightMultiplier();
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) blockView.getLayoutParams();

        isDualColumnHome = mApp.isDualColumnHome();
        if (!isDualColumnHome) {
            addFullLengthBlock(layoutParams, blockView, blockHeight);
        } else {
            // A pending group forces this single block into the left or right column; a FULL block
            // still spans both. Either way, the group is cleared afterwards.
            if (blocksViewHolder.groupBelowPrevious != GroupBelowPrevious.NONE) {
                if (width == BlockInfo.UiInfo.Width.FULL) {
                    addFullLengthBlock(layoutParams, blockView, blockHeight);
                } else {
                    if (blocksViewHolder.groupBelowPrevious == GroupBelowPrevious.LEFT) {
                        addLeftBlock(layoutParams, blockView, blockHeight);
                    } else {
                        addRightBlock(layoutParams, blockView, blockHeight);
                    }
                }
                blocksViewHolder.groupBelowPrevious = GroupBelowPrevious.NONE;
            } else {
                // both columns are equal
                if (blocksViewHolder.leftColumnHeight == blocksViewHolder.rightColumnHeight) {
                    if (width == BlockInfo.UiInfo.Width.FULL) {
                        addFullLengthBlock(layoutParams, blockView, blockHeight);
                    } else {
                        addLeftBlock(layoutParams, blockView, blockHeight);
                    }
                }
                // left column is higher
                else if (blocksViewHolder.leftColumnHeight > blocksViewHolder.rightColumnHeight) {
                    if (width == BlockInfo.UiInfo.Width.HALF) {
                        addRightBlock(layoutParams, blockView, blockHeight);
                    } else {
                        addFullLengthBlock(layoutParams, blockView,  blockHeight);
                    }
                }
                //  right column is higher
                else if (blocksViewHolder.leftColumnHeight < blocksViewHolder.rightColumnHeight) {
                    if (width == BlockInfo.UiInfo.Width.HALF) {
                        addLeftBlock(layoutParams, blockView, blockHeight);
                    } else {
                        addFullLengthBlock(layoutParams, blockView, blockHeight);
                    }
                }

            }
        }

        // Margins are zeroed on the params object taken from the view. Only the default branch
        // passes the params back to the view with setLayoutParams and can request that the next
        // block be grouped below this one.
        switch (blockCreator.getBlockInfo().getBlockType()) { // Clear card margins for some block types
            case BANNER_IMAGE:
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                break;
            case SEPARATOR:
            case TOGGLE:
            case LIST_HEADER:
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = 0;
                break;
            default:
                blockView.setLayoutParams(layoutParams);
                if (uiInfo.isNextBlockBelowRequired()) {
                    // A full-width block sets lastRightView to itself as well, so it also yields
                    // RIGHT here.
                    if (blockView == blocksViewHolder.lastRightView) {
                        blocksViewHolder.groupBelowPrevious = GroupBelowPrevious.RIGHT;
                    } else {
                        blocksViewHolder.groupBelowPrevious = GroupBelowPrevious.LEFT;
                    }
                }
        }
    }

    private void addLeftBlock(final RelativeLayout.LayoutParams layoutParams, ViewGroup blockView, int blockHeight) {
        // left block
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.LEFT_OF, blocksViewHolder.screenMiddleView.getId());
        // Each half block gets half the card margin on its inner side, so the gap between the two
        // columns equals one card margin.
        layoutParams.rightMargin = ((int) blockView.getContext().getResources().getDimension(R.dimen.cardview_margin)) / 2;
        addBelowLastLeftViewRule(layoutParams);
        blocksViewHolder.lastLeftView = blockView;
        blocksViewHolder.leftColumnHeight += blockHeight;
    }

    /**
     * A block goes below the left column's last view, or to the top when that column is still
     * empty.
     */
    private void addBelowLastLeftViewRule(RelativeLayout.LayoutParams layoutParams) {
        if (blocksViewHolder.lastLeftView != null) {
            layoutParams.addRule(RelativeLayout.BELOW, blocksViewHolder.lastLeftView.getId());
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
    }

    private void addRightBlock(final RelativeLayout.LayoutParams layoutParams, ViewGroup blockView, int blockHeight) {
        // right block
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, blocksViewHolder.screenMiddleView.getId());
        layoutParams.leftMargin = ((int) blockView.getContext().getResources().getDimension(R.dimen.cardview_margin)) / 2;
        addBelowLastRightViewRule(layoutParams);
        blocksViewHolder.lastRightView = blockView;
        blocksViewHolder.rightColumnHeight += blockHeight;
    }

    private void addBelowLastRightViewRule(RelativeLayout.LayoutParams layoutParams) {
        if (blocksViewHolder.lastRightView != null) {
            layoutParams.addRule(RelativeLayout.BELOW, blocksViewHolder.lastRightView.getId());
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
    }

    /**
     * Places the block below the taller column's last view, with ties using the left one, then
     * sets both totals to the new height. For example, left 3 and right 1 with a block of 2 gives
     * both columns 5.
     */
    private void addFullLengthBlock(final RelativeLayout.LayoutParams layoutParams, ViewGroup blockView, int blockHeight) {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.leftMargin = layoutParams.rightMargin =
                (int) blockView.getContext().getResources().getDimension(R.dimen.cardview_margin);
        // left column is higher or equal
        if (blocksViewHolder.leftColumnHeight >= blocksViewHolder.rightColumnHeight) {
            addBelowLastLeftViewRule(layoutParams);
            blocksViewHolder.leftColumnHeight += blockHeight;
            blocksViewHolder.rightColumnHeight = blocksViewHolder.leftColumnHeight;
        }
        // right column is higher
        else {
            addBelowLastRightViewRule(layoutParams);
            blocksViewHolder.rightColumnHeight += blockHeight;
            blocksViewHolder.leftColumnHeight = blocksViewHolder.rightColumnHeight;
        }
        // Both columns now end at this block, so the next blocks on either side go below it.
        blocksViewHolder.lastLeftView = blockView;
        blocksViewHolder.lastRightView = blockView;
    }

    @Override
    public void themeViews() {
        super.themeViews();

        JsonNode navThemeDirectives = getNavThemeDirectives();

        Themer.themeBackgroundView("view", blocksViewHolder.blocksContainer, navThemeDirectives);
        Themer.themeScrollView("view", blocksViewHolder.scroll, navThemeDirectives);
    }

    /**
     * Each block is themed again with freshly read directives before the container and scroll view
     * are themed.
     */
    @Override
    public void reThemeViews() {
        JsonNode navThemeDirectives = getNavThemeDirectives();

        for (BlockCreator creator : getBlockCreators()) {
            creator.withNavThemeDirectives(navThemeDirectives).reThemeBlockView();
        }

        themeViews();
    }

    /**
     * Reads the list stored on the nav fragment, so every method here works on the fragment's own
     * list.
     */
    public List<BlockCreator> getBlockCreators() {
        return getNavFragment().blockCreators;
    }

    public void setBlockCreators(List<BlockCreator> blockCreators) {
        getNavFragment().blockCreators = blockCreators;
    }

    /**
     * Removes the views only; the creators and the column position data are kept.
     */
    public void removeAllBlocksFromScreen() {
        blocksViewHolder.blocksContainer.removeAllViews();
        blocksViewHolder.scroll.notifyStickyAttributeChanged();
    }


    /**
     * Besides the views, holds the column state that placeView reads and updates across calls.
     */
    protected class BlocksViewHolder extends NavFragmentViewHolder  {
        protected final RelativeLayout blocksContainer;
        protected final StickyScrollView scroll;
        private ViewGroup lastLeftView;
        private ViewGroup lastRightView;
        /**
         * Set by reStartAddingBlocks, and null until it first runs.
         */
        private View screenMiddleView;
        private GroupBelowPrevious groupBelowPrevious = GroupBelowPrevious.NONE;
        private int leftColumnHeight = 0;
        private int rightColumnHeight = 0;

        public BlocksViewHolder(View view) {
            super(view);
            scroll = (StickyScrollView) view.findViewById(R.id.scroller);
            blocksContainer = (RelativeLayout) view.findViewById(R.id.blocks_container);
        }
    }

    /**
     * The column the next placed block is forced into, or NONE for the normal height-based choice.
     */
    public static enum GroupBelowPrevious {
        NONE,
        LEFT,
        RIGHT
    }
    /**
     * Every rule placeView can add, so cleanPositionRules can remove all of them before blocks are
     * placed again.
     */
    public static enum HomePositionRules {
        ALIGN_PARENT_LEFT(RelativeLayout.ALIGN_PARENT_LEFT),
        ALIGN_PARENT_RIGHT(RelativeLayout.ALIGN_PARENT_RIGHT),
        LEFT_OF(RelativeLayout.LEFT_OF),
        RIGHT_OF(RelativeLayout.RIGHT_OF),
        ALIGN_PARENT_TOP(RelativeLayout.ALIGN_PARENT_TOP),
        BELOW(RelativeLayout.BELOW);
        private final int relativeLayoutRuleValue;

        HomePositionRules(int relativeLayoutRuleValue) {
            this.relativeLayoutRuleValue = relativeLayoutRuleValue;
        }

        public int getRelativeLayoutRuleValue() {
            return relativeLayoutRuleValue;
        }
    }

}
