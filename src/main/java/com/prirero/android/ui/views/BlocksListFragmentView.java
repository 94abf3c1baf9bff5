/*
 * Drives a blocks list screen built around one RecyclerView. setupViews wires pull to refresh to
 * the fragment's page refresh and adds a scroll listener that runs the endless-loading check, and
 * setAdapter installs the adapter together with a card margin decoration built from it. On
 * configuration changes the layout manager is swapped while the scroll place is kept. The fragment
 * owns loading: this view only asks it for the next page named by the last block and reads isBusy
 * to avoid asking twice. Scroll state can also be parked with saveScroll and put back once with
 * loadScroll.
 */
package com.prirero.android.ui.views;

import android.content.res.Configuration;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.prirero.android.R;
import com.prirero.android.adapters.decoration.CardMarginDecoration;
import com.prirero.android.adapters.recyclerviews.BlocksListRecyclerAdapter;
import com.prirero.android.fragments.BlocksListNavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.navdoc.BlocksListNavDoc;

import java.util.List;

/**
 * Blocks in a recycler view under a collapsible app bar, with pull to refresh, a "load new" button
 * and endless scrolling: when the last block comes into view and it names a next page, that page
 * is asked from the fragment. Tablets in landscape show two columns.
 */
public class BlocksListFragmentView extends NavFragmentView<BlocksListNavDoc, BlocksListNavFragment> {

    protected static final String TAG = BlocksListFragmentView.class.getSimpleName();

    /**
     * Pages are asked for when no more than this many blocks are left below the last visible one.
     */
    private static final int LOAD_MORE_THRESHOLD = 2;

    private final BlocksListViewHolder holder;
    private BlocksListRecyclerAdapter adapter;
    private CardMarginDecoration cardMarginDecoration;
    private Parcelable savedScroll;
    private AppBarLayout.OnOffsetChangedListener appBarOffsetListener;

    public BlocksListFragmentView(BlocksListNavFragment fragment, BlocksListNavDoc navDoc, ViewGroup view) {
        super(fragment, navDoc, view);
        holder = new BlocksListViewHolder(view);
        // The layout manager is picked from the configuration at creation; onConfigurationChanged
        // replaces it later.
        holder.recyclerView.setLayoutManager(createLayoutManager(mApp.getResources().getConfiguration()));
    }

    @Override
    public BlocksListViewHolder getViewHolder() {
        return holder;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return holder.swipeRefreshLayout;
    }

    @Override
    public void setupViews() {
        setupToolBar();

        if (holder.swipeRefreshLayout != null) {
            holder.swipeRefreshLayout.setOnRefreshListener(navFragment::refreshPage);
        }

        // Clearing first means calling setupViews again leaves one listener, not several that
        // would each ask for more blocks.
        holder.recyclerView.clearOnScrollListeners();
        holder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolling brings the end of the list nearer, so upward and purely
                // horizontal scrolls skip the check.
                if (dy > 0) {
                    loadMoreIfNeeded();
                }
            }
        });
    }

    @Override
    public void themeViews() {
        super.themeViews();
        themeToolBar();
        Themer.themeBackgroundView("view", holder.recyclerView, getNavThemeDirectives());
    }

    public void setAdapter(BlocksListRecyclerAdapter adapter) {
        this.adapter = adapter;
        // The old decoration is removed before the new one is added, since each is built for its
        // own adapter and keeping both would apply margins twice.
        if (cardMarginDecoration != null) {
            holder.recyclerView.removeItemDecoration(cardMarginDecoration);
        }
        cardMarginDecoration = new CardMarginDecoration(adapter);
        holder.recyclerView.addItemDecoration(cardMarginDecoration);
        holder.recyclerView.setAdapter(adapter);
    }

    public void setAppBarExpanded(boolean expanded) {
        if (holder.appBarLayout != null) {
            // Passing false expands or collapses the bar at once, without animating.
            holder.appBarLayout.setExpanded(expanded, false);
        }
    }

    public void setAppBarOffsetListener(AppBarLayout.OnOffsetChangedListener listener) {
        if (holder.appBarLayout == null) {
            return;
        }
        // Only one listener set here is attached at a time; a new one replaces the previous.
        if (appBarOffsetListener != null) {
            holder.appBarLayout.removeOnOffsetChangedListener(appBarOffsetListener);
        }
        appBarOffsetListener = listener;
        holder.appBarLayout.addOnOffsetChangedListener(listener);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // The state is taken from the old manager before it is replaced, along with the adapter
        // position of the first child on screen as a fallback.
        Parcelable state = holder.recyclerView.getLayoutManager() != null
                ? holder.recyclerView.getLayoutManager().onSaveInstanceState() : null;
        View firstChild = holder.recyclerView.getChildAt(0);
        int firstPosition = firstChild != null
                ? holder.recyclerView.getChildAdapterPosition(firstChild) : RecyclerView.NO_POSITION;
        RecyclerView.LayoutManager oldManager = holder.recyclerView.getLayoutManager();
        holder.recyclerView.setLayoutManager(createLayoutManager(newConfig));
        // Saved state only fits a manager of the same class: a phone rotation keeps a
        // LinearLayoutManager and restores exactly, while a tablet turned to landscape goes from a
        // linear list to a two-column staggered grid and falls back to scrolling to the first
        // position that was showing.
        if (state != null && oldManager != null
                && oldManager.getClass() == holder.recyclerView.getLayoutManager().getClass()) {
            holder.recyclerView.getLayoutManager().onRestoreInstanceState(state);
        } else if (firstPosition != RecyclerView.NO_POSITION) {
            holder.recyclerView.scrollToPosition(firstPosition);
        }
        // Item offsets are computed again under the new layout.
        invalidateAdapterDecorations();
    }

    /**
     * Remembers the scroll position, to be restored by loadScroll.
     */
    public void saveScroll() {
        if (holder.recyclerView.getLayoutManager() != null) {
            savedScroll = holder.recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    public void loadScroll() {
        if (savedScroll != null && holder.recyclerView.getLayoutManager() != null) {
            holder.recyclerView.getLayoutManager().onRestoreInstanceState(savedScroll);
            // Cleared after use, so each saved state is restored at most once.
            savedScroll = null;
        }
    }

    public void invalidateAdapterDecorations() {
        holder.recyclerView.invalidateItemDecorations();
    }

    private RecyclerView.LayoutManager createLayoutManager(Configuration configuration) {
        // Two vertical columns only on a tablet in landscape; every other case gets a single
        // vertical list.
        if (mApp.isTablet() && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        }
        return new LinearLayoutManager(mApp, LinearLayoutManager.VERTICAL, false);
    }

    private int findLastVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = holder.recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int last = RecyclerView.NO_POSITION;
            // A staggered grid reports one last visible position per column, and the largest
            // counts: with columns ending at 7 and 8 the result is 8. A column with nothing
            // visible reports NO_POSITION, which is -1 and so never wins over a real position.
            for (int position : ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
            return last;
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Asks the fragment for the next page named by the last block, unless a load is running.
     */
    private void loadMoreIfNeeded() {
        // isBusy keeps repeated scroll events from asking for the same page while one load is
        // running.
        if (adapter == null || navFragment.isBusy()) {
            return;
        }
        List<BlockInfo> blocks = adapter.getList();
        if (blocks == null || blocks.isEmpty()) {
            return;
        }
        int lastVisible = findLastVisiblePosition();
        // With LOAD_MORE_THRESHOLD 2 and 10 blocks, loading starts once position 7 or later is
        // visible, since 10 - 1 - 2 = 7.
        if (lastVisible == RecyclerView.NO_POSITION || lastVisible < blocks.size() - 1 - LOAD_MORE_THRESHOLD) {
            return;
        }
        BlockInfo lastBlock = blocks.get(blocks.size() - 1);
        // Only the last block is checked for a next page; when it names none, nothing more is
        // asked for.
        if (lastBlock != null && lastBlock.getNextPage() != null) {
            navFragment.loadMore(lastBlock.getNextPage());
        }
    }

    public static class BlocksListViewHolder extends NavFragmentViewHolder {

        public final RecyclerView recyclerView;
        public final TextView newBlocksTextView;
        protected final SwipeRefreshLayout swipeRefreshLayout;
        protected final AppBarLayout appBarLayout;

        protected BlocksListViewHolder(View view) {
            super(view);
            recyclerView = (RecyclerView) view.findViewById(R.id.list);
            newBlocksTextView = (TextView) view.findViewById(R.id.new_blocks_button);
            // The swipe layout and app bar may be absent from a layout, which is why setupViews
            // and the app bar methods check them for null.
            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
            appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        }
    }
}
