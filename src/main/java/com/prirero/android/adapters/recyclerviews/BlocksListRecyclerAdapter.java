/*
 * Renders a list of BlockInfo items in a RecyclerView, binding each holder through a fresh
 * BlockCreator taken from its block. The view type is the block type's view type plus 1000 when
 * the block is elevated, and createView decodes that back. A loading row works the same way as in
 * the agenda adapter: a null entry at the end while isLoading is set. When a sticky-header block
 * is bound, its position is recorded in a TreeMap so getStickyHeader can return the nearest header
 * at or before any position. When a holder is rebound or recycled, the creator it held is
 * unregistered from changes.
 */
package com.prirero.android.adapters.recyclerviews;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.drew.lang.annotations.NotNull;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.cardblock.CardBlockCreator;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.block.BlockType;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;
import java.util.TreeMap;

public class BlocksListRecyclerAdapter extends RecyclerView.Adapter<BlockCreator.BlockViewHolder> {

    public static final int LOADING_VIEW_ID = -100;
    public static final String INTENT_UPDATE_ADAPTER = "BlocksListRecyclerAdapter#UpdateAdapter";
    public static final String UPDATE_ADAPTER_POSITION = "BlocksListRecyclerAdapter#UpdateAdapterPosition";

    private List<BlockInfo> blocksList;
    private JsonNode navThemeDirectives;
    /**
     * Entries are added only when header positions are bound, and this class never removes them,
     * so only headers bound so far are known.
     */
    private TreeMap<Integer, BlockInfo> headers = new TreeMap<>();
    private boolean isLoading = false;

    public BlocksListRecyclerAdapter(@NotNull List<BlockInfo> blocksList, JsonNode navThemeDirectives) {
        this.blocksList = blocksList;
        this.navThemeDirectives = navThemeDirectives;

        // RecyclerView forbids changing stable ids once observers are registered, so they are
        // turned on only before the adapter is attached.
        if (!hasObservers()) {
            setHasStableIds(true);
        }
    }

    public List<BlockInfo> getList() {
        // Refusing while loading keeps callers from ever seeing the null placeholder.
        if (isLoading) {
            throw new RuntimeException("Cannot get list while loading");
        }

        return blocksList;
    }

    @Override
    public BlockCreator.BlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final BlockCreator.BlockViewHolder holder, int position) {
        bindView(holder, position);

        final BlockInfo data = blocksList.get(position);

        // For the loading position data is null, and isStickyHeader catches the resulting
        // NullPointerException and returns false, so nothing is recorded.
        if (isStickyHeader(data)) {
            headers.put(position, data);
        }
    }

    @Override
    public void onViewRecycled(BlockCreator.BlockViewHolder holder) {
        super.onViewRecycled(holder);
        holder.onViewRecycled();

        if (holder.getBlockCreator() != null) {
            holder.getBlockCreator().unregisterFromChanges();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoading && position == blocksList.size() - 1) {
            return LOADING_VIEW_ID;
        }

        final BlockInfo data = blocksList.get(position);
        // Example: an elevated block whose type gives view type 3 becomes 1003, and a non-elevated
        // one stays 3.
        return data.getBlockType().getViewType() + (isElevated(position) ? 1000 : 0);
    }

    @Override
    public long getItemId(int position) {
        // The null placeholder gets id -1; every other id is the block's hashCode.
        return (blocksList.get(position) != null) ? blocksList.get(position).hashCode() : -1;
    }

    @Override
    public int getItemCount() {
        return blocksList.size();
    }

    public void setLoading(boolean loading) {
        if (loading) {
            this.isLoading = true;
            this.blocksList.add(null);
            notifyItemInserted(blocksList.size() - 1);
        } else {
            this.isLoading = false;
            // Must follow a setLoading(true), because it removes whatever entry is last.
            this.blocksList.remove(blocksList.size() - 1);
            notifyItemRemoved(blocksList.size());
        }
    }

    public boolean isStickyHeader(int position) {
        return isStickyHeader(blocksList.get(position));
    }

    private boolean isStickyHeader(BlockInfo blockInfo) {
        try {
            // Any null along the theme chain is caught and counts as not sticky, and a non-boolean
            // value reads as false.
            if (blockInfo.getEmbeddedBlockData().getBlockTheme().has("sticky_header")) {
                return blockInfo.getEmbeddedBlockData().getBlockTheme().path("sticky_header").asBoolean(false);
            }
        } catch (NullPointerException ignore) {
            //ignore
        }
        return false;
    }

    public BlockInfo getStickyHeader(int position) {
        try {
            // floorKey gives the greatest header position not above position, or null when none
            // exists, and unboxing that null throws, which the catch turns into null. Example:
            // headers at 0 and 7 give header 0 for position 5 and header 7 for position 9.
            int headerPosition = headers.floorKey(position);
            return headers.get(headerPosition);
        } catch (NullPointerException e) {
            return null;
        }
    }

    public boolean isElevated(int position) {
        BlockInfo blockInfo = blocksList.get(position);
        if (blockInfo == null) {
            return false;
        }

        // The block type's default applies unless the theme has a "card" key. If reading it
        // throws, the error is logged and the value decided so far is kept.
        boolean isElevated = blockInfo.getBlockType().isDefaultElevation();
        try {
            if (blockInfo.getEmbeddedBlockData().getBlockTheme().has("card")) {
                isElevated = blockInfo.getEmbeddedBlockData().getBlockTheme().get("card").asBoolean();
            }

        } catch (Exception exception) {
            PrireRoLog.e(getClass().getSimpleName(), exception.toString());
        }

        return isElevated;
    }

    public BlockCreator.BlockViewHolder createView(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == LOADING_VIEW_ID) {
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.loading_view, parent, false);
            return new LoadingViewHolder(root);
        } else {
            // Reverses the encoding from getItemViewType. Example: 1003 gives an elevated holder
            // of view type 3.
            boolean isElevated = viewType > 1000;
            viewType = isElevated ? viewType - 1000 : viewType;
            return BlockType.fromViewType(viewType).createBlockViewHolder(parent, isElevated);
        }
    }

    public void bindView(final BlockCreator.BlockViewHolder holder, final int position) {
        if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.getIndeterminateDrawable()
                    .setColorFilter(Themer.getColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        } else {

            // Clears views left in the card layout by the block this holder showed before.
            if (holder instanceof CardBlockCreator.CardBlockViewHolder) {
                ((CardBlockCreator.CardBlockViewHolder) holder).getBlockCardLayout().removeAllViews();
            }

            // Stops the previous creator from reacting to changes for a block this holder no
            // longer shows.
            if (holder.getBlockCreator() != null) {
                holder.getBlockCreator().unregisterFromChanges();
            }

            BlockInfo blockData = blocksList.get(position);
            // A new creator is made on every bind and stored on the holder, so the next rebind or
            // onViewRecycled can unregister it.
            BlockCreator blockCreator = blockData.getNewBlockCreator()
                    .withUpdatedBlockInfo(blockData)
                    .withViewHolder(holder);

            blockCreator.setupBlockView()
                    .withNavThemeDirectives(navThemeDirectives)
                    .registerReloadTriggers()
                    .themeBlockView();

            holder.setBlockCreator(blockCreator);
        }
    }

    //region view holders
    static class LoadingViewHolder extends BlockCreator.BlockViewHolder {

        /**
         * The loading_view progress bar, tinted in bindView with the theme's primary colour.
         */
        public ProgressBar progressBar;

        public LoadingViewHolder(ViewGroup root) {
            super(root);
            progressBar = (ProgressBar) root.findViewById(R.id.progress);
        }
    }
}
