/*
 * Shows a searchable, filterable list whose rows come from the nav doc's data source. onCreateView
 * builds the ListFragmentView and, on first creation, loads the raw source. BaseRowsDataCalculator
 * turns the source maps into row infos, which arrive on the main thread and go both into the
 * baseRowInfos cache and into the adapter, where they also feed the filter choices. A recreated
 * view refills the adapter from the cache without loading again. setNavMenu wires the SearchView,
 * and searchQuery is the state it shares with the list and with the filter menu item. A reload
 * clears the cache and the adapter, then refills both from a fresh source.
 */
package com.prirero.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.adapters.listviews.FilteringFinishedListener;
import com.prirero.android.api.KeyValueDb;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.SimpleAppReloadReceiver;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.navdoc.DecoratedNavDoc;
import com.prirero.android.tasks.precalculaterows.BaseRowsDataCalculator;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.views.ListFragmentView;
import com.prirero.android.utils.ScreenUtils;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.SearchEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListNavFragment extends FilterableNavFragment<DecoratedNavDoc, ListFragmentView> implements FilteringFinishedListener {

    /**
     * Upper bound on the search field's width, in density-independent pixels; initSearchView
     * converts it to pixels for the current screen.
     */
    private static final int MAX_SEARCH_VIEW_WIDTH_DP = 200;

    ListFragmentView listFragmentView;

    /**
     * Current search text, where empty means no search. It is set by typing, by submitting, or
     * from the nav doc's preset term, and is read by showSearchTextIfNecessary and
     * hideFilterMenuItemEventually.
     */
    private String searchQuery = "";

    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Rows computed so far, kept across view recreation. It stays null until the first non-empty
     * batch arrives, and onCreateView uses null to decide whether to load the source.
     */
    private List<BaseRowInfo> baseRowInfos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBackStackListener();
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();
        analyticsNavEvent.setDs(getNavDoc().getDataSource());
    }

    @Override
    public void setNavMenu() {
        super.setNavMenu();

        Menu menu = inflateMenu(R.menu.list_nav_options);
        // A missing nav doc counts as not searchable.
        boolean viewSearchable = getNavDoc() != null && getNavDoc().isSearchable();

        addFiltersMenu(menu.findItem(R.id.menu_filtering_trigger));

        searchMenuItem = menu.findItem(R.id.menu_search);
        if (!viewSearchable) {
            searchMenuItem.setVisible(false);
        }

        if (viewSearchable) {
            // Returning here also skips theming the menu icons.
            if (searchMenuItem == null) {
                return;
            }
            searchMenuItem.setTitle(getTrHelper().find("general.search"));

            initSearchView();
        }

        Themer.themeMenuIcons(menu);
    }

    private void initSearchView() {
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setMaxWidth(ScreenUtils.pxFromDp(mApp, MAX_SEARCH_VIEW_WIDTH_DP));
        Themer.themeSearchView(searchView);
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_FILTER);

        addSearchViewListeners();
        // The preset term must be read before showSearchTextIfNecessary runs, or a term coming
        // from the nav doc would never be displayed.
        initSearchQueryEventually();
        showSearchTextIfNecessary();
    }

    @VisibleForTesting
    public void showSearchTextIfNecessary() {
        // Only a non-empty query is restored. Passing true submits it through the listener from
        // addSearchViewListeners, so the list gets filtered and the filter item shown. The view is
        // then expanded and focus dropped.
        if (!Strings.isNullOrEmpty(searchQuery)) {
            searchView.setQuery(searchQuery, true);
            searchView.setIconified(false);
            searchView.clearFocus();
        }
    }

    @VisibleForTesting
    public void addSearchViewListeners() {
        // Gaining focus logs a search analytics event. Losing focus while the query is empty
        // collapses the view back to its icon.
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                trackSearchEvent();
            } else if (Strings.isNullOrEmpty(searchQuery)) {
                searchView.onActionViewCollapsed();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes that arrive before the list view exists are ignored and are not
                // stored in searchQuery.
                if (listFragmentView == null) {
                    return true;
                }

                searchQuery = newText;
                searchingQuery();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit hides the keyboard, stores and applies the query, drops focus and may
                // reveal the filters item.
                DeviceHelper.forceHideKeyboard(ListNavFragment.this.getActivity());

                searchQuery = query; // We save each query to whether it's submitted or not
                searchingQuery();
                searchView.clearFocus();
                showFilterMenuItem();
                return true;
            }
        });
    }

    private void trackSearchEvent() {
        AnalyticManager.getInstance().add(new SearchEvent(false));
    }

    @VisibleForTesting
    public void showFilterMenuItem() {
        // Only ever turns the item on, and only when shouldAddFilterMenu agrees.
        if (!filtersMenuItem.isVisible() && shouldAddFilterMenu()) {
            filtersMenuItem.setVisible(true);
        }
    }

    @VisibleForTesting
    public void hideFilterMenuItemEventually() {
        // Hides the item only when it is visible and the query is empty, for example after the
        // user deletes all the search text.
        if (filtersMenuItem.isVisible() && searchQuery.isEmpty()) {
            filtersMenuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_list_nav);

        listFragmentView = new ListFragmentView(this, getNavDoc(), view);
        listFragmentView.setAdapter(getNavDoc());
        listFragmentView.setSearchTemplate(getNavDoc().getSearchTemplate());
        listFragmentView.setOnRemoveFiltersButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is cleared in memory first, then the document is saved to the
                // event settings db under its id on a background task. The list is re-filtered
                // only after the save succeeds; on failure an error dialog is shown and the list
                // is not re-filtered.
                filtersDocument.clearSelectedFilters();
                listFragmentView.hideNoDataPlaceholder();

                new SimpleTask() {
                    @Override
                    protected void doInBackground() throws IOException, KeyValueDb.KeyValueDbException {
                        mApp.getActiveEvent().getEventSettingsDb()
                                .put(filtersDocument.getId(), filtersDocument);
                    }

                    @Override
                    protected void onError(Throwable e) {
                        super.onError(e);
                        ErrorUiNotifier.showDialog(
                                1600,
                                "general.operation_failed");
                    }

                    @Override
                    protected void onSuccess() {
                        listFragmentView.filter(filtersDocument);
                    }
                }.execute();
            }
        });

        // Only the first creation loads the source. A recreated view is refilled from the cache.
        if (baseRowInfos == null) {
            listFragmentView.showProgressBar();

            trackDsLoadStart();
            getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
                @SuppressLint("CheckResult")
                @Override
                public void onSourceLoaded(@NonNull List<Map<String, Object>> list) {
                    // Row calculation is observed on the main thread because the callbacks touch
                    // the adapter and views. Each emitted batch is appended and the content shown,
                    // and completion picks a placeholder based on whether the adapter holds
                    // anything.
                    BaseRowsDataCalculator extractor = new BaseRowsDataCalculator(getNavDoc(), list);
                    extractor.getRowInfos()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(rowInfos -> {
                                        addListSourceItems(rowInfos, true);
                                        onDsLoadFinished();
                                        listFragmentView.showContent();
                                    },
                                    e -> {
                                        // This path never reaches onDsLoadFinished, so the
                                        // progress bar is hidden here directly.
                                        PrireRoLog.e(TAG, "Unable to calculate rows", e);
                                        listFragmentView.hideProgressBar();
                                        listFragmentView.showNothingFoundPlaceholder();
                                    },
                                    () -> {
                                        if (listFragmentView.getAdapter().isEmpty()) {
                                            listFragmentView.showNothingFoundPlaceholder();
                                        } else {
                                            listFragmentView.hideNoDataPlaceholder();
                                        }
                                    });
                }

                @Override
                public void onError() {
                    // A source failure only swaps in the nothing-found placeholder.
                    listFragmentView.showNothingFoundPlaceholder();
                }
            });
        } else {
            // The cached rows are passed with initialLoad true, so filter choices are rebuilt as
            // they would be on a first load.
            addListSourceItemsInAdapter(baseRowInfos, true);
        }


        listFragmentView.setupViews();

        return listFragmentView.getView();
    }

    private void initSearchQueryEventually() {
        // A null or empty preset term leaves the current query unchanged.
        String searchTerm = getNavDoc().getSearchTerm();
        if (searchTerm != null && !searchTerm.isEmpty()) {
            searchQuery = getNavDoc().getSearchTerm();
        }
    }

    /**
     * Runs once for each emitted batch during the initial load.
     */
    final void onDsLoadFinished() {
        trackDsLoadFinished();
        listFragmentView.hideProgressBar();
    }

    private void searchingQuery() {
        // Searches can arrive before onCreateView, so a missing view makes this a no-op.
        if (listFragmentView != null) {
            listFragmentView.onSearch(searchQuery);
        }
    }

    @Override
    protected void onPoppedFromBackStack() {
        // Acts only after the filters menu was opened. It drops filtersDocument; on tablets it
        // rebuilds choices from the adapter's initial values. Resetting the flag makes the next
        // pop do nothing.
        if (filterMenuClicked) {
            filtersDocument = null;

            if(mApp.isTablet()) {
                loadAndBuildFiltersChoices(false, listFragmentView.getAdapter().getInitialValues());
            }
            filterMenuClicked = false;
        }
    }

    @NonNull
    @Override
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        return new SimpleAppReloadReceiver() {
            @Override
            protected void onReloadTriggered() {
                ListNavFragment.this.onReloadTriggered();
            }
        };
    }

    @Override
    protected void onReloadTriggered() {
        // The cache and adapter are cleared only once the new source arrives, so the old rows stay
        // visible until then. New rows are added with initialLoad false, and calculation errors
        // are only logged.
        getNavDoc().getSourceLoader().loadSource(list -> {
            if (baseRowInfos != null) {
                baseRowInfos.clear();
            }

            listFragmentView.getAdapter().clear();
            listFragmentView.getAdapter().notifyDataSetChanged();

            BaseRowsDataCalculator extractor = new BaseRowsDataCalculator(getNavDoc(), list);
            extractor.getRowInfos()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(rowInfos -> addListSourceItems(rowInfos, false),
                            e -> PrireRoLog.e(SourceConsumer.TAG, "Unable to calculate rows", e),
                            () -> {
                                if (listFragmentView.getAdapter().isEmpty()) {
                                    listFragmentView.showNothingFoundPlaceholder();
                                } else {
                                    listFragmentView.hideNoDataPlaceholder();
                                }
                            });
        });
    }

    @Override
    public void onFilteringFinished(FilterResult filterResult) {
        // Only NOTHING_MATCH_FILTERS changes the UI; any other result leaves the placeholders as
        // they are.
        if (filterResult == FilterResult.NOTHING_MATCH_FILTERS) {
            listFragmentView.showNothingMatchPlaceholder();
        }
    }

    final void addListSourceItems(List<BaseRowInfo> list, boolean initialLoad) {
        // Empty batches are skipped, so baseRowInfos can stay null and a later onCreateView would
        // load the source again.
        if (list.isEmpty()) {
            return;
        }

        if (baseRowInfos == null) {
            baseRowInfos = new ArrayList<>();
        }

        baseRowInfos.addAll(list);
        addListSourceItemsInAdapter(list, initialLoad);
    }

    private void addListSourceItemsInAdapter(List<BaseRowInfo> list, boolean initialLoad) {
        if (list.isEmpty()) {
            return;
        }

        // Rows go into the adapter, filter choices are built from this batch, and then a single
        // change notification follows.
        listFragmentView.getAdapter().addAll(list);

        loadAndBuildFiltersChoices(initialLoad, list);

        listFragmentView.getAdapter().notifyDataSetChanged();
    }

    @NonNull
    @Override
    protected RecyclerView getRecyclerView() {
        return view.getViewHolder().recyclerView;
    }

    // Following 4 methods are used in tests only!
    @VisibleForTesting
    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    @VisibleForTesting
    public void setFiltersMenuItem(MenuItem filtersMenuItem) {
        this.filtersMenuItem = filtersMenuItem;
    }

    @VisibleForTesting
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    @VisibleForTesting
    public void setFilterDocument(FiltersDocument filterDocument) {
        this.filtersDocument = filterDocument;
    }
}
