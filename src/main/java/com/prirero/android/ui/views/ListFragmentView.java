/*
 * Drives a list navigation screen built on a RecyclerView. setAdapter picks a flat adapter or a
 * grouped one with sticky headers from the document's decoration type, sets up the fast scroller
 * and sends item clicks to the fragment's events. Search input is debounced through SearchHandler;
 * search and filter then clear the sticky-header cache so the headers match the new rows. One
 * shared set of title, description and button views serves as either a nothing-found or a
 * nothing-match placeholder, filled from the document's placeholder or from translated defaults.
 */
package com.prirero.android.ui.views;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import com.fasterxml.jackson.databind.JsonNode;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.FilterableListRecyclerAdapter;
import com.prirero.android.adapters.recyclerviews.GroupedListRecyclerAdapter;
import com.prirero.android.fragments.ListNavFragment;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NoDataPlaceholder;
import com.prirero.android.models.navdoc.DecoratedNavDoc;
import com.prirero.android.ui.listeners.RecyclerPauseOnScrollListener;
import com.prirero.android.utils.RenderValues;

public class ListFragmentView extends FilterableFragmentView<DecoratedNavDoc, ListNavFragment> {
    protected static final String TAG = EnumFragmentView.class.getSimpleName();

    /**
     * Null until setAdapter is called; filter checks for that before using it.
     */
    protected FilterableListRecyclerAdapter modelAdapter;
    protected ListViewHolder listViewHolder;
    protected final SearchHandler searchHandler = new SearchHandler();
    /**
     * Only set by the two grouped decoration types, which is why each caller checks for null
     * before clearing the header cache.
     */
    private StickyHeaderDecoration decor;
    private DecoratedNavDoc navDoc;
    /**
     * Action for the placeholder button in the nothing-match case; it is set from outside and may
     * be null.
     */
    private View.OnClickListener onRemoveFiltersButtonClickListener;

    /**
     * The no-argument Handler is bound to the looper of the thread that builds this view, so
     * searches run on that thread.
     */
    class SearchHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the query string that onSearch queued.
            getAdapter().search((String)msg.obj);
            if (decor != null) {
                decor.clearHeaderCache();
            }
        }
    }

    /**
     * Binds the list, the fast scroller and the placeholder views once, and gives the list a
     * vertical LinearLayoutManager with a divider between rows.
     */
    public static class ListViewHolder extends NavFragmentViewHolder {
        public final RecyclerView recyclerView;
        protected final FastScroller recyclerFastScroller;
        private final TextView noDataTitle;
        private final TextView noDataDescription;
        private final Button noDataButton;
        protected final LinearLayoutManager layoutManager;

        public ListViewHolder(View view) {
            super(view);

            recyclerView = (RecyclerView) view.findViewById(R.id.list);
            recyclerFastScroller = view.findViewById(R.id.fast_scroller);
            noDataTitle = view.findViewById(R.id.no_data_title);
            noDataDescription = view.findViewById(R.id.no_data_description);
            noDataButton = view.findViewById(R.id.no_data_button);

            layoutManager = new LinearLayoutManager(view.getContext());
            recyclerView.setLayoutManager(layoutManager);

            // This divider is the first decoration, at index 0, which setAdapter relies on when it
            // inserts the header decoration at index 1.
            DividerItemDecoration listItemDecoration =
                    new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
            recyclerView.addItemDecoration(listItemDecoration);
        }

        public LinearLayoutManager getLayoutManager() {
            return layoutManager;
        }
    }

    public ListFragmentView(ListNavFragment fragment, DecoratedNavDoc navDoc, View view) {
        super(fragment, navDoc, view);

        this.navDoc = navDoc;

        listViewHolder = new ListViewHolder(view);
    }

    @Override
    public void setupViews() {
        listViewHolder.recyclerView.addOnScrollListener(new RecyclerPauseOnScrollListener(ImageLoader.getInstance(), false, true, null));
        setupToolBar();

        // Theming runs last so that it covers the toolbar set up just before it.
        themeViews();
    }

    /**
     * Each text falls back to a translated default when the document has no placeholder or the
     * placeholder leaves that field null. For example, a placeholder with only a title shows that
     * title along with the default subtitle and button caption.
     */
    protected void setNothingFoundData() {
        final String defaultTitle = getTrHelper().find("list_nav.nocontents.title");
        final String defaultDescription = getTrHelper().find("list_nav.nocontents.subtitle");
        final String defaultButton = getTrHelper().find("list_nav.nocontents.button");
        final NoDataPlaceholder nothingFoundPlaceholder = navDoc.getNothingFoundPlaceholder();

        final String title = nothingFoundPlaceholder != null && nothingFoundPlaceholder.getTitle() != null ? nothingFoundPlaceholder.getTitle() : defaultTitle;
        listViewHolder.noDataTitle.setText(title);

        final String description = nothingFoundPlaceholder != null && nothingFoundPlaceholder.getDescription() != null ? nothingFoundPlaceholder.getDescription() : defaultDescription;
        listViewHolder.noDataDescription.setText(description);

        final String button = nothingFoundPlaceholder != null && nothingFoundPlaceholder.getButtonCaption() != null ? nothingFoundPlaceholder.getButtonCaption() : defaultButton;
        listViewHolder.noDataButton.setText(button);

        // The button only gets a click action when the placeholder defines nav events;
        // showNothingFoundPlaceholder uses the same check to decide whether the button is shown.
        if (nothingFoundPlaceholder != null && !nothingFoundPlaceholder.getNavEventSpecs().isEmpty()) {
            listViewHolder.noDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The events run with a new, empty RenderValues rather than with values from
                    // any row.
                    executeNavEvents(nothingFoundPlaceholder.getNavEventSpecs(), new RenderValues());
                }
            });
        }
    }

    /**
     * Uses the same fallback rule as setNothingFoundData, but with the noresults keys and the
     * nothing-match placeholder.
     */
    protected void setNothingMatchData() {
        final String defaultTitle = getTrHelper().find("list_nav.noresults.title");
        final String defaultDescription = getTrHelper().find("list_nav.noresults.subtitle");
        final String defaultButton = getTrHelper().find("list_nav.noresults.button");
        final NoDataPlaceholder nothingMatchPlaceholder = navDoc.getNothingMatchPlaceholder();

        final String title = nothingMatchPlaceholder != null && nothingMatchPlaceholder.getTitle() != null ? nothingMatchPlaceholder.getTitle() : defaultTitle;
        listViewHolder.noDataTitle.setText(title);

        final String description = nothingMatchPlaceholder != null && nothingMatchPlaceholder.getDescription() != null ? nothingMatchPlaceholder.getDescription() : defaultDescription;
        listViewHolder.noDataDescription.setText(description);


        final String button = nothingMatchPlaceholder != null && nothingMatchPlaceholder.getButtonCaption() != null ? nothingMatchPlaceholder.getButtonCaption() : defaultButton;
        listViewHolder.noDataButton.setText(button);

        // The button gets this listener whether or not the placeholder defines nav events.
        listViewHolder.noDataButton.setOnClickListener(onRemoveFiltersButtonClickListener);
    }

    /**
     * The listener is read when setNothingMatchData runs, so it has to be set before
     * showNothingMatchPlaceholder to take effect.
     */
    public void setOnRemoveFiltersButtonClickListener(View.OnClickListener onRemoveFiltersButtonClickListener) {
        this.onRemoveFiltersButtonClickListener = onRemoveFiltersButtonClickListener;
    }

    @Override
    protected void themeViews() {
        super.themeViews();

        JsonNode theme = getNavThemeDirectives();

        themeToolBar();

        // path() returns a missing node instead of null, so the Themer calls get a node even when
        // the theme has no empty_view section.
        JsonNode emptyViewTheme = theme.path("empty_view");
        // findViewById gives null when the layout lacks the placeholder views; in that case none
        // of the three is themed.
        if (listViewHolder.noDataTitle != null) {
            Themer.themeTextView("title", listViewHolder.noDataTitle, emptyViewTheme);
            Themer.themeTextView("subtitle", listViewHolder.noDataDescription, emptyViewTheme);
            Themer.themeButton("button", listViewHolder.noDataButton, emptyViewTheme);
        }
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();

        themeViews();
    }

    public void setSearchTemplate(String searchTemplate) {
    }

    public FilterableListRecyclerAdapter getAdapter() {
        return modelAdapter;
    }

    @Override
    public ListViewHolder getViewHolder() {
        return listViewHolder;
    }

    public void showContent() {
        showViewWithAnimation(getViewHolder().recyclerView);
    }

    public void hideContent() {
        hideViewWithAnimation(getViewHolder().recyclerView);
    }

    // Debounces search input so the adapter is queried only after typing pauses
    public void onSearch(String query) {
        // Pending what-0 messages are dropped first, so only the last query sent within 500 ms
        // reaches the adapter. For example, typing "a", "ab" and "abc" 200 ms apart runs one
        // search for "abc", 500 ms after the last keystroke.
        searchHandler.removeMessages(0);
        searchHandler.sendMessageDelayed(searchHandler.obtainMessage(0, query), 500);
    }

    @Override
    public void filter(FiltersDocument filtersDocument) {
        // Does nothing before setAdapter. After filtering, the header cache is cleared so sticky
        // headers are worked out again for the remaining rows.
        if (getAdapter() != null) {
            getAdapter().filter(filtersDocument);

            if (decor != null) {
                decor.clearHeaderCache();
            }
        }
    }

    /**
     * Replaces modelAdapter according to the document's decoration type. Indexed and grouped types
     * both use the grouped adapter with sticky headers, but only the indexed type shows the fast
     * scroller, tinted with the primary colour. Any other type gets a flat adapter with no header
     * decoration.
     */
    public void setAdapter(DecoratedNavDoc decoratedNavDoc) {
        NavFragment.DecorationType decorationType = decoratedNavDoc.getDecorationType();

        switch (decorationType) {
            case IndexedDecoration:
                modelAdapter = new GroupedListRecyclerAdapter(decoratedNavDoc);
                // The decoration needs a StickyHeaderAdapter, so this cast fails at runtime if the
                // grouped adapter does not implement it.
                decor = new StickyHeaderDecoration((StickyHeaderAdapter) modelAdapter);

                listViewHolder.recyclerView.setAdapter(modelAdapter);
                // Index 1 puts the header decoration right after the row divider that
                // ListViewHolder added at index 0.
                listViewHolder.recyclerView.addItemDecoration(decor, 1);

                listViewHolder.recyclerFastScroller.setRecyclerView(listViewHolder.recyclerView);
                listViewHolder.recyclerFastScroller.setHandleColor(Themer.getColorPrimary());
                listViewHolder.recyclerFastScroller.setVisibility(View.VISIBLE);
                break;

            case GroupedDecoration:
                modelAdapter = new GroupedListRecyclerAdapter(decoratedNavDoc);
                decor = new StickyHeaderDecoration((StickyHeaderAdapter) modelAdapter);

                listViewHolder.recyclerView.setAdapter(modelAdapter);
                listViewHolder.recyclerView.addItemDecoration(decor, 1);

                listViewHolder.recyclerFastScroller.setRecyclerView(listViewHolder.recyclerView);
                // The scroller is still attached to the list but stays hidden for grouped lists.
                listViewHolder.recyclerFastScroller.setVisibility(View.GONE);
                break;

            default:
                modelAdapter = new FilterableListRecyclerAdapter<>(decoratedNavDoc);
                listViewHolder.recyclerView.setAdapter(modelAdapter);

                listViewHolder.recyclerFastScroller.setRecyclerView(listViewHolder.recyclerView);
                listViewHolder.recyclerFastScroller.setVisibility(View.GONE);
                break;
        }

        // With every decoration type, a row click runs the fragment's events with that row's raw
        // data.
        modelAdapter.setOnItemClickListener(item -> getNavFragment().executeEvents(item.rawData));
    }

    /**
     * The button is shown only when the placeholder has nav events; otherwise it becomes
     * INVISIBLE, which keeps its layout space.
     */
    public void showNothingFoundPlaceholder() {
        setNothingFoundData();
        showViewWithAnimation(listViewHolder.noDataTitle);
        showViewWithAnimation(listViewHolder.noDataDescription);

        final NoDataPlaceholder nothingFoundPlaceholder = navDoc.getNothingFoundPlaceholder();

        if (nothingFoundPlaceholder != null && !nothingFoundPlaceholder.getNavEventSpecs().isEmpty()) {
            showViewWithAnimation(listViewHolder.noDataButton);
        } else {
            listViewHolder.noDataButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike the nothing-found case, the button is always shown, and its action comes from
     * onRemoveFiltersButtonClickListener.
     */
    public void showNothingMatchPlaceholder() {
        setNothingMatchData();
        showViewWithAnimation(listViewHolder.noDataTitle);
        showViewWithAnimation(listViewHolder.noDataDescription);
        showViewWithAnimation(listViewHolder.noDataButton);
    }

    /**
     * All three become GONE so they take no space; their texts and listeners stay set until the
     * next show call fills them again.
     */
    public void hideNoDataPlaceholder() {
        listViewHolder.noDataTitle.setVisibility(View.GONE);
        listViewHolder.noDataDescription.setVisibility(View.GONE);
        listViewHolder.noDataButton.setVisibility(View.GONE);
    }
}
