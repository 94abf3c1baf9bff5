/*
 * Shows a themed list of search results in a RecyclerView with dividers and a fast scroller. The
 * constructor builds the holder and themes the views at once, setupViews sets up the toolbar, and
 * setAdapter creates a new ListRecyclerAdapter for a nav doc whose row clicks run that row's
 * events through the nav fragment.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.ListRecyclerAdapter;
import com.prirero.android.fragments.SearchNavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.utils.PrireRoLog;

public class SearchFragmentView extends NavFragmentView<RenderableNavDoc, SearchNavFragment> {
    protected SearchViewHolder mHolder;
    protected ListRecyclerAdapter mAdapter;

    public SearchFragmentView(SearchNavFragment fragment, RenderableNavDoc doc, View view) {
        super(fragment, doc, view);
        mHolder = new SearchViewHolder(view);
        // Theming runs in the constructor, right after the holder exists, so the toolbar is themed
        // before setupViews sets it up.
        themeViews();
    }

    @Override
    public SearchViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        setupToolBar();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    public ListRecyclerAdapter getAdapter() {
        // Null until setAdapter has been called.
        return mAdapter;
    }


    public void setAdapter(RenderableNavDoc doc) {
        // Each call builds a new adapter and replaces the one in the list.
        mAdapter = new ListRecyclerAdapter<>(doc);
        mHolder.recyclerView.setAdapter(mAdapter);
        mHolder.recyclerFastScroller.setRecyclerView(mHolder.recyclerView);
        // The fast scroller is bound to the list and its handle takes the theme's primary color.
        mHolder.recyclerFastScroller.setHandleColor(Themer.getColorPrimary());
        mAdapter.setOnItemClickListener(rowInfo -> {
            // Each click runs the events in the row's raw data; any exception is logged so a bad
            // event spec does not reach the caller.
            try {
                getNavFragment().executeEvents(rowInfo.rawData);
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to process event specs", e);
            }
        });
    }

    public class SearchViewHolder extends NavFragmentViewHolder {
        protected final RecyclerView recyclerView;
        protected final FastScroller recyclerFastScroller;
        protected final ProgressBar spinner;
        protected final LinearLayoutManager layoutManager;

        public SearchViewHolder(View v) {
            super(v);
            recyclerView = v.findViewById(R.id.list);
            recyclerFastScroller = v.findViewById(R.id.fast_scroller);

            spinner = v.findViewById(R.id.loading_progressBar);


            // A vertical linear layout, with the divider decoration given the same orientation so
            // lines fall between rows.
            layoutManager = new LinearLayoutManager(v.getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        }

        public RecyclerView getList() {
            return recyclerView;
        }

        public ProgressBar getSpinner() {
            return spinner;
        }
    }
}
