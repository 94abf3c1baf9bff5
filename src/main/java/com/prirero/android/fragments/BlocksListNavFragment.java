/*
 * Shows a scrollable, paginated list of blocks loaded from the nav document's data source, with
 * optional search and filtering through the options menu. Three lists share the state: blocks
 * holds the plain results, searchBlocks holds the results of the current query, and
 * adapterCollection is the list the recycler adapter shows, refilled from one of the other two
 * before each notify call. Searches, filters, reloads and pages all write keys into the data
 * source's shared params map and then go through loadBlocks or loadMore, which end in onDsResult
 * to clear isBusy and the refresh spinner. App reload notifications arrive through the reload
 * receiver and are dispatched by action to insert, remove, filter, stage new content, reload or
 * toggle the spinner.
 */
package com.prirero.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.recyclerviews.BlocksListRecyclerAdapter;
import com.prirero.android.adapters.recyclerviews.EndlessScroll;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.appscripts.core.ErrorResultException;
import com.prirero.android.dialogs.NoInternetDialog;
import com.prirero.android.fragments.agenda.FiltersBottomSheet;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FilterCategory;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.models.navdoc.BlocksListNavDoc;
import com.prirero.android.ui.views.BlocksListFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.SearchEvent;
import com.prirero.android.utils.function.Callback;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Implements EndlessScroll through isBusy and loadMore, and hands its recycler view to
 * ScrollableNavFragment through getRecyclerView.
 */
public class BlocksListNavFragment extends ScrollableNavFragment<BlocksListNavDoc, BlocksListFragmentView> implements EndlessScroll {
    /**
     * Action names matched in onNotificationData; the filter action reads its id lists under the
     * keep and remove parameter keys below.
     */
    public static final String RELOAD_ON_INSERT = "blocks:insert";
    public static final String RELOAD_ON_UPDATE = "blocks:update";
    public static final String RELOAD_ON_REMOVE = "blocks:remove";
    public static final String RELOAD_ON_FILTER = "blocks:filter";
    public static final String RELOAD_ON_FILTER_KEEP_PARAM = "keep";
    public static final String RELOAD_ON_FILTER_REMOVE_PARAM = "remove";
    public static final String NEW_CONTENT = "blocks:new-content";
    public static final String SET_LOADING = "set-loading";
    /**
     * Parameter keys read from notification parameters or written into the data source params;
     * page, search and filters decide what the data source returns.
     */
    public static final String KEY_BLOCKS = "blocks";
    public static final String KEY_TARGET = "target";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_VALUE = "value";
    public static final String KEY_PAGE = "page";
    public static final String RELOAD_WITH = "reload-with";
    public static final String KEY_RELOAD_WITH_PARAMS = "reload_with_params";
    public static final String KEY_ADD_TO = "add_to";
    public static final String KEY_ACTION_LABEL = "action_label";
    public static final String KEY_FILTERS = "filters";
    public static final String KEY_SEARCH = "search";
    /**
     * Sentinel returned by findInCollection when no block id matches.
     */
    private static final int NOT_FOUND = -1;
    /**
     * Compared against the error message of a failed search load; on a match the search UI is
     * collapsed and cleared.
     */
    public static final String ERROR_NO_CONNECTION = "No connection";
    protected static final String TAG = "BlocksListNavFragment";
    /**
     * True from the start of any load until onDsResult; refreshPage skips reloading while it is
     * set, and isBusy() reports it.
     */
    private boolean isBusy = false;
    /**
     * Null until the filters data source has loaded; getSelectedFilterOptions reads the selection
     * state from these categories.
     */
    public ArrayList<FilterCategory> filterCategories;
    private MenuItem searchMenuItem;
    /**
     * Latest text typed into the search view, first taken from the nav doc's search term; a
     * non-empty value turns loads into search loads.
     */
    String searchQuery;
    SearchView searchView;
    private MenuItem filtersMenuItem;
    /**
     * Results of non-search loads, kept while a search is shown so that closing the search can
     * restore them without reloading.
     */
    private List<BlockInfo> blocks;
    private BlocksListRecyclerAdapter adapter;
    protected BlocksListFragmentView view;
    /**
     * Whether the app bar is anywhere short of fully collapsed, so a recreated view can restore
     * it.
     */
    private boolean headerExpanded;
    /**
     * Results for the current query; replaced on each search load and appended to by loadMore
     * while the search key is in the params.
     */
    private List<BlockInfo> searchBlocks;
    /**
     * Page value found in the data source params at first creation; every reload writes it back
     * under the page key so the list restarts from that page.
     */
    private Object initialPaginationInfo;
    /**
     * Parameters from the last reload-with notification, attached to every later reload.
     */
    private Object reloadWithParams;
    /**
     * Blocks announced by new-content notifications, held until the user taps the load-new button,
     * or discarded on reload.
     */
    private ArrayList<BlockInfo> newBlocks;
    /**
     * The list the adapter is built with; code here refills it in place from blocks or
     * searchBlocks and then notifies the adapter with matching positions.
     */
    private List<BlockInfo> adapterCollection = new ArrayList<>();
    /**
     * Refreshes rows on local broadcasts: a non-negative position extra refreshes that one row, a
     * negative one does nothing, and no extra refreshes the whole list. Decorations are
     * invalidated after each change.
     */
    private BroadcastReceiver updateAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                if (intent.hasExtra("BlocksListRecyclerAdapter#UpdateAdapterPosition")) {
                    int adapterPosition = intent.getIntExtra("BlocksListRecyclerAdapter#UpdateAdapterPosition", -1);
                    if (adapterPosition > -1) {
                        adapter.notifyItemChanged(adapterPosition);
                        view.invalidateAdapterDecorations();
                    }
                } else {
                    adapter.notifyDataSetChanged();
                    view.invalidateAdapterDecorations();
                }
            }
        }
    };


    /**
     * Filtering is offered only when the nav doc has a filters data source and it is enabled.
     */
    private boolean isFilterable() {
        return navDoc != null && navDoc.getFiltersDs() != null && navDoc.getFiltersDs().isEnabled();
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();
        // Tags the navigation analytics event with the list's data source.
        analyticsNavEvent.setDs(getNavDoc().getDataSource());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered for each created view and unregistered in onDestroyView, so each pair matches
        // one view lifetime.
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).registerReceiver(updateAdapterReceiver, new IntentFilter("BlocksListRecyclerAdapter#UpdateAdapter"));

        ViewGroup rootView = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_blocks_list_nav);
        view = new BlocksListFragmentView(this, getNavDoc(), rootView);
        searchQuery = getNavDoc().getSearchTerm();

        if (searchBlocks == null) {
            searchBlocks = new ArrayList<>();
        }

        // A null blocks list marks the first creation: the initial page is captured and data is
        // loaded. On a later view creation the loaded lists are still held, and only the app bar
        // state is restored.
        if (blocks == null) {
            blocks = new ArrayList<>();

            if (getNavDoc().getDataSource().getParams() != null && getNavDoc().getDataSource().getParams().get(KEY_PAGE) != null) {
                initialPaginationInfo = getNavDoc().getDataSource().getParams().get(KEY_PAGE);
            }

            loadBlocks();
        } else {
            view.setAppBarExpanded(headerExpanded);
        }

        // The adapter is built once, over adapterCollection filled with what blocks holds at that
        // moment.
        if (adapter == null) {
            adapterCollection.clear();
            adapterCollection.addAll(blocks);
            adapter = new BlocksListRecyclerAdapter(adapterCollection, getNavThemeDirectives());
        }
        view.setAdapter(adapter);

        // Expanded means any position short of fully collapsed: with a scroll range of 200, an
        // offset of -200 gives false and -50 gives true.
        view.setAppBarOffsetListener((appBarLayout, verticalOffset) -> headerExpanded = Math.abs(verticalOffset) != appBarLayout.getTotalScrollRange());

        view.setupViews();
        view.themeViews();

        return view.getView();
    }

    /**
     * Passes configuration changes on to the list view wrapper.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        view.onConfigurationChanged(newConfig);
    }

    /**
     * Replaces the shown list with a fresh load. Whether the load is a search is fixed when the
     * call starts, so the result goes into the list that matched the query at request time even if
     * the query changes meanwhile.
     */
    @SuppressLint("CheckResult")
    private void loadBlocks() {
        isBusy = true;
        getNavView().getSwipeRefreshLayout().setRefreshing(true);

        boolean isSearch = !Strings.isNullOrEmpty(searchQuery);

        // Search and filter keys are added to or removed from the shared params map, so the data
        // source sees exactly the current query and selection.
        if (isSearch) {
            getNavDoc().getDataSource().getParams().put(KEY_SEARCH, searchQuery);
        } else {
            getNavDoc().getDataSource().getParams().remove(KEY_SEARCH);
        }

        // getSelectedFilterOptions rebuilds its list on each call; it returns null when nothing is
        // selected, which drops the filters key.
        if (getSelectedFilterOptions() != null && !getSelectedFilterOptions().isEmpty()) {
            getNavDoc().getDataSource().getParams().put(KEY_FILTERS, getSelectedFilterOptions());
        } else {
            getNavDoc().getDataSource().getParams().remove(KEY_FILTERS);
        }

        trackDsLoadStart();
        SourceLoader.<List<BlockInfo>>forDataSource(getNavDoc().getDataSource(), getNavDoc().getId())
                .load(new TypeReference<List<BlockInfo>>() {
                }).subscribeOn(Schedulers.io()).subscribe(blocks -> {

            if (isSearch) {
                BlocksListNavFragment.this.searchBlocks.clear();
                BlocksListNavFragment.this.searchBlocks.addAll(blocks);
            } else {
                BlocksListNavFragment.this.blocks.clear();
                BlocksListNavFragment.this.blocks.addAll(blocks);
            }

            // The adapter list is refilled from whichever list this load replaced, then the
            // adapter is told the whole set changed.
            adapterCollection.clear();
            adapterCollection.addAll(isSearch ? BlocksListNavFragment.this.searchBlocks : BlocksListNavFragment.this.blocks);
            adapter.notifyDataSetChanged();

            // A new search result starts at the top of the list.
            if (isSearch) {
                view.getViewHolder().recyclerView.smoothScrollToPosition(0);
            }
            onDsResult();
        }, error -> {
            Timber.e(error);

            // Only search failures get extra handling: a no-connection message collapses the
            // search item and clears the query; other messages are only logged.
            if (isSearch) {
                ErrorResultException.handleCase(error, errorMessage -> {
                    switch (errorMessage) {
                        case ERROR_NO_CONNECTION:
                            if (searchMenuItem != null) {
                                MenuItemCompat.collapseActionView(searchMenuItem);
                            }
                            if (searchView != null) {
                                searchView.setQuery("", false);
                                searchView.setIconified(true);
                            }
                            break;
                        default:
                            break;
                    }
                });
            }

            // Both outcomes clear the busy flag and the spinner.
            onDsResult();
        });
    }

    @SuppressLint("CheckResult")
    final void search(String query) {

        searchQuery = query;
        view.saveScroll();
        loadBlocks();

    }

    /**
     * Builds the list options menu: a filter item whose icon shows whether any option is selected,
     * and a search item, each hidden when the nav doc does not allow it.
     */
    @Override
    public void setNavMenu() {
        Menu menu = inflateMenu(R.menu.list_nav_options);

        MenuItem filters = menu.findItem(R.id.menu_filtering_trigger);
        filtersMenuItem = filters;

        if (isFilterable()) {
            // Filter categories load lazily on the first tap, and the sheet opens once they
            // arrive; later taps reuse the loaded categories.
            filters.setOnMenuItemClickListener(item -> {
                if (filterCategories == null) {
                    loadFiltersFromDs(() -> {

                        showFilterDialog();

                    });
                } else {
                    showFilterDialog();
                }

                return false;
            });

            if (getSelectedFilterOptions() == null || getSelectedFilterOptions().isEmpty()) {
                filters.setIcon(R.drawable.ic_filter_unselected);
            } else {
                filters.setIcon(R.drawable.ic_filter_selected);
            }

            Themer.themeMenuItemIcon(filters);
        } else {
            filters.setVisible(false);
        }


        boolean isSearchable = getNavDoc() != null && getNavDoc().isSearchable();

        searchMenuItem = menu.findItem(R.id.menu_search);
        if (!isSearchable)
            searchMenuItem.setVisible(false);

        // Searchable lists get a translated title and a configured search view.
        if (isSearchable) {
            if (searchMenuItem == null)
                return;
            searchMenuItem.setTitle(getTrHelper().find("general.search"));
            initSearchView();
        }

        Themer.themeMenuIcons(menu);
        super.setNavMenu();
    }

    /**
     * Fetches filter categories from the filters data source, stores them, then runs the callback;
     * the callback runs only once categories have arrived.
     */
    private void loadFiltersFromDs(Callback onFiltersLoaded) {
        SourceLoader.forDataSource(navDoc.getFiltersDs(), navDoc.getId()).loadTypedSource(new TypeReference<ArrayList<FilterCategory>>() {
        }, new TypedSourceConsumer<ArrayList<FilterCategory>>() {
            @Override
            public void onTypedSourceLoaded(ArrayList<FilterCategory> body) {

                BlocksListNavFragment.this.filterCategories = body;
                onFiltersLoaded.call();

            }
        });
    }

    /**
     * Opens the filters sheet over the same category list; when the sheet reports a change,
     * applyFilters rereads the selections from filterCategories.
     */
    private void showFilterDialog() {
        FiltersBottomSheet filterBottomSheet = new FiltersBottomSheet();

        filterBottomSheet.setFilters(filterCategories);
        filterBottomSheet.setFiltersObserver(() -> applyFilters());

        // The sheet is shown only while a fragment manager is available.
        if (getFragmentManager() != null) {
            filterBottomSheet.show(getFragmentManager(), "agenda_filter_dialog");
        }
    }

    /**
     * Updates the filter icon to match the selection and reloads the list with the new filters.
     */
    private void applyFilters() {
        if (filtersMenuItem != null) {
            filtersMenuItem.setIcon(getSelectedFilterOptions() == null || getSelectedFilterOptions().isEmpty() ? R.drawable.ic_filter_unselected : R.drawable.ic_filter_selected);
        }
        loadBlocks();
    }

    /**
     * Turns selected options into request filters: one map per category with at least one selected
     * option, holding its field and a list of selected values. For a category with field x and
     * options a (selected), b (not) and c (selected), the result holds one map with field x and
     * value [a, c]. Returns null, never an empty list, when no category has a selection or no
     * categories are loaded.
     */
    @Nullable
    private List<Map<String, Object>> getSelectedFilterOptions() {
        if (filterCategories == null || filterCategories.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> selectedFilterOptions = null;
        List<Object> selectedFilterValues;

        for (FilterCategory filterCategory : filterCategories) {
            if (filterCategory.getOptions() == null || filterCategory.getOptions().isEmpty()) {
                continue;
            }

            selectedFilterValues = new ArrayList<>();
            for (FilterCategory.FilterOption option : filterCategory.getOptions()) {
                // Null options are skipped.
                if (option != null && option.isSelected()) {
                    selectedFilterValues.add(option.getValue());
                }
            }

            if (selectedFilterValues.isEmpty()) {
                continue;
            }

            if (selectedFilterOptions == null) {
                selectedFilterOptions = new ArrayList<>();
            }

            Map<String, Object> selectedFilterDataOption = new HashMap<>();
            selectedFilterDataOption.put("field", filterCategory.getField());
            selectedFilterDataOption.put("value", selectedFilterValues);

            selectedFilterOptions.add(selectedFilterDataOption);
        }

        return selectedFilterOptions;
    }

    /**
     * Sets up the search action view, then wires its listeners and restores any saved query.
     */
    private void initSearchView() {
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        Themer.themeSearchView(searchView);
        // multi-line flag combined with the filter text variation
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_FILTER);
        // Keeps the keyboard from switching to a full-screen extract editor, for example in
        // landscape.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setMaxWidth(android.R.attr.width);

        addSearchViewListeners();

        showSearchTextIfNecessary();
    }

    /**
     * Opening the search is tracked; closing drops the search param and returns to the plain list;
     * typed text is only recorded until submit.
     */
    public void addSearchViewListeners() {
        searchView.setOnSearchClickListener(v -> trackSearchEvent());

        searchView.setOnCloseListener(() -> {
            getNavDoc().getDataSource().getParams().remove(KEY_SEARCH);
            showOriginalBlocks();
            // Returning false keeps SearchView's default close behaviour.
            return false;
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Records the text without loading; submit uses this value for the search.
                searchQuery = newText;
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                DeviceHelper.forceHideKeyboard(getActivity());

                // When offline, a dialog is shown instead of searching, and its listener clears
                // and collapses the search view.
                if (!NetworkHelper.isOnline()) {
                    NoInternetDialog dialog = new NoInternetDialog();
                    dialog.setNoInternetDialogListener(() -> {
                        if (searchView != null) {
                            searchView.setQuery("", false);
                            searchView.setIconified(true);
                        }
                    });
                    dialog.show(getFragmentManager(), "no_internet_dialog");
                    return true;
                }

                // Uses the text recorded by onQueryTextChange; focus is cleared so the keyboard
                // stays hidden.
                search(searchQuery);
                searchView.clearFocus();

                return true;
            }
        });
    }

    /**
     * Puts the non-search list back on screen. An empty list means nothing has been loaded yet, so
     * it loads; otherwise the scroll position saved by search() is restored.
     */
    private void showOriginalBlocks() {
        adapterCollection.clear();
        adapterCollection.addAll(blocks);
        adapter.notifyDataSetChanged();
        view.invalidateAdapterDecorations();

        if (blocks.isEmpty()) {
            loadBlocks();
        } else {
            view.loadScroll();
        }
    }

    /**
     * Reopens the search view with a restored query without submitting it, and clears focus so the
     * keyboard does not appear.
     */
    public void showSearchTextIfNecessary() {
        if (!Strings.isNullOrEmpty(searchQuery)) {
            searchView.setQuery(searchQuery, false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }
    }

    private void trackSearchEvent() {
        // Adds a search event to the analytics manager each time the search view is opened.
        AnalyticManager.getInstance().add(new SearchEvent(false));
    }

    /**
     * Pull-to-refresh entry: while a load is running it only stops the spinner instead of starting
     * another load.
     */
    public void refreshPage() {
        if (!isBusy) {
            onReloadTriggered();
        } else {
            getNavView().getSwipeRefreshLayout().setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Matches the registration made in onCreateView.
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).unregisterReceiver(updateAdapterReceiver);
        super.onDestroyView();
    }

    /**
     * Routes app reload events: document changes and plain notifications reload the list, and
     * notifications with data go to onNotificationData.
     */
    @NonNull
    @Override
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        return new AppReloadReceiver() {

            @Override
            protected void onDocumentChanged(HashMap<String, Object> params) {
                BlocksListNavFragment.this.onReloadTriggered();
            }

            @Override
            protected void onNotify() {
                BlocksListNavFragment.this.onReloadTriggered();
            }

            @Override
            protected void onNotificationData(String action, HashMap<String, Object> parameters) {
                BlocksListNavFragment.this.onNotificationData(action, parameters);
            }

        };
    }

    /**
     * Dispatches a notification by action. For most actions the target parameter must equal the
     * nav doc id, compared without case; for remove it is the id of the block to drop. Any action
     * not listed reloads the list.
     */
    private void onNotificationData(String action, HashMap<String, Object> parameters) {
        ObjectMapper mapper;
        BlockInfo blockInfo;
        int index;
        BlockInfo[] blocksArray;
        int searchIndex;
        String target = (String) parameters.get(KEY_TARGET);
        switch (action) {
            case RELOAD_ON_INSERT:
                if (getNavDoc().getId().equalsIgnoreCase(target)) {
                    mapper = ObjectMapperFactory.getObjectMapper();
                    // A blocks array takes precedence; without one, the single block under the
                    // block key is inserted.
                    blocksArray = mapper.convertValue(parameters.get(KEY_BLOCKS), BlockInfo[].class);
                    if (blocksArray != null) {
                        addBlocksOnTopOrBottom(Arrays.asList(blocksArray), parameters);
                    } else {
                        blockInfo = mapper.convertValue(parameters.get("block"), BlockInfo.class);
                        addBlockOnTopOrBottom(blockInfo, parameters);
                    }

                }
                break;

            case RELOAD_ON_UPDATE:
                //no use
                break;
            case RELOAD_ON_REMOVE:

                // The block is removed from both lists wherever it is found, but the adapter only
                // hears about the list on screen, judged by whether the search key is in the
                // params.
                index = findInCollection(target, blocks);
                if (searchBlocks != null) {
                    searchIndex = findInCollection(target, searchBlocks);
                } else {
                    searchIndex = NOT_FOUND;
                }

                if (index != NOT_FOUND) {
                    blocks.remove(index);

                    if (getNavDoc().getDataSource().getParams().get(KEY_SEARCH) == null) {
                        adapterCollection.remove(index);
                        adapter.notifyItemRemoved(index);
                        view.invalidateAdapterDecorations();
                    }
                }

                if (searchIndex != NOT_FOUND) {
                    searchBlocks.remove(searchIndex);

                    if (getNavDoc().getDataSource().getParams().get(KEY_SEARCH) != null) {
                        adapterCollection.remove(searchIndex);
                        adapter.notifyItemRemoved(searchIndex);
                        view.invalidateAdapterDecorations();
                    }
                }

                break;

            case RELOAD_ON_FILTER:
                // A keep list removes every block not named, a remove list drops the named ones,
                // and a notification with both lists non-empty is ignored.
                ArrayList<String> keepIndexes = (ArrayList<String>) parameters.get(RELOAD_ON_FILTER_KEEP_PARAM);
                ArrayList<String> removeIndexes = (ArrayList<String>) parameters.get(RELOAD_ON_FILTER_REMOVE_PARAM);

                if (keepIndexes != null && !keepIndexes.isEmpty() && removeIndexes != null && !removeIndexes.isEmpty()) {
                    Timber.e("This filter notification has both Keep and Remove ids set, ignore it");
                    return;
                }

                if (keepIndexes != null && !keepIndexes.isEmpty()) {
                    removeAllExcept(keepIndexes);
                }

                if (removeIndexes != null && !removeIndexes.isEmpty()) {
                    keepAllExcept(removeIndexes);
                }

                break;

            case NEW_CONTENT:

                // New content is staged rather than shown: it is converted into newBlocks and a
                // button with the given label offers to add it.
                if (getNavDoc().getId().equalsIgnoreCase(target)) {
                    if (newBlocks == null) {
                        newBlocks = new ArrayList<>();
                    }

                    ArrayList<Object> newItems = (ArrayList<Object>) parameters.get(KEY_BLOCKS);
                    mapper = ObjectMapperFactory.getObjectMapper();
                    for (Object newBlock : newItems) {
                        newBlocks.add(mapper.convertValue(newBlock, BlockInfo.class));
                    }
                    onNewItemsAvailable((String) parameters.get(KEY_ACTION_LABEL));
                }
                break;

            case RELOAD_WITH:
                if (getNavDoc().getId().equalsIgnoreCase(target)) {
                    // The parameters are stored, so this reload and all later ones send them.
                    reloadWithParams = parameters.get(KEY_PARAMS);
                    onReloadTriggered();
                }
                break;

            case SET_LOADING:
                if (getNavDoc().getId().equalsIgnoreCase(target)) {
                    mapper = ObjectMapperFactory.getObjectMapper();
                    // The value is converted to a Boolean before it drives the refresh spinner.
                    Boolean loadingValue = mapper.convertValue(parameters.get(KEY_VALUE), Boolean.class);
                    getNavView().getSwipeRefreshLayout().setRefreshing(loadingValue);
                }
                break;

            default:
                onReloadTriggered();
                break;
        }
    }

    /**
     * Inserts at the bottom when add_to is bottom in any letter case, otherwise at the top. With 5
     * blocks and 2 inserted, the bottom case notifies positions 5 and 6 and the top case 0 and 1.
     * The adapter list is rebuilt from blocks afterwards.
     */
    private void addBlocksOnTopOrBottom(List<BlockInfo> insertedBlocks, HashMap<String, Object> parameters) {
        int insertPosition = 0;
        if (parameters.get(KEY_ADD_TO) != null && ((String) parameters.get(KEY_ADD_TO)).equalsIgnoreCase("bottom")) {
            insertPosition = blocks.size();
            blocks.addAll(insertedBlocks);
        } else {
            blocks.addAll(0, insertedBlocks);
        }
        adapterCollection.clear();
        adapterCollection.addAll(blocks);
        adapter.notifyItemRangeInserted(insertPosition, insertedBlocks.size());
        view.invalidateAdapterDecorations();
    }

    /**
     * Single-block form of the insert: appends or prepends to blocks, rebuilds the adapter list
     * from blocks and notifies the one new position.
     */
    private void addBlockOnTopOrBottom(BlockInfo blockInfo, HashMap<String, Object> parameters) {

        if (parameters.get(KEY_ADD_TO) != null && ((String) parameters.get(KEY_ADD_TO)).equalsIgnoreCase("bottom")) {
            blocks.add(blockInfo);
            adapterCollection.clear();
            adapterCollection.addAll(blocks);
            adapter.notifyItemInserted(blocks.size() - 1);
        } else {
            blocks.add(0, blockInfo);
            adapterCollection.clear();
            adapterCollection.addAll(blocks);
            adapter.notifyItemInserted(0);
        }
        view.invalidateAdapterDecorations();
    }

    /**
     * Removes every block whose id is not in ids. Items come from a copy of blocks, so removing
     * from blocks does not disturb the iteration; filter, indexOf and removal run on the main
     * thread one item at a time, so each index reflects earlier removals.
     */
    @SuppressLint("CheckResult")
    private void removeAllExcept(ArrayList<String> ids) {
        Observable.fromIterable(new ArrayList<>(blocks)).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).filter(blockInfo -> !ids.contains(blockInfo.getId())).map(blocks::indexOf).subscribe(index -> {

            blocks.remove(blocks.get(index));
            adapterCollection.clear();
            adapterCollection.addAll(blocks);
            adapter.notifyItemRemoved(index);
            view.invalidateAdapterDecorations();

        }, Timber::e);
    }


    /**
     * Removes every block whose id is in ids, one item at a time in the same way as
     * removeAllExcept.
     */
    @SuppressLint("CheckResult")
    private void keepAllExcept(ArrayList<String> ids) {
        Observable.fromIterable(new ArrayList<>(blocks)).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).filter(blockInfo -> ids.contains(blockInfo.getId())).map(blocks::indexOf).subscribe(index -> {

            blocks.remove(blocks.get(index));
            adapterCollection.clear();
            adapterCollection.addAll(blocks);
            adapter.notifyItemRemoved(index);
            view.invalidateAdapterDecorations();
        }, Timber::e);
    }

    /**
     * Restarts the list from its initial page. It does nothing until onCreateView has created the
     * list and adapter. Pending new content is dropped and its button hidden, and a non-empty
     * query reloads as a search, which also saves the scroll.
     */
    @Override
    protected void onReloadTriggered() {
        if (blocks == null || adapter == null) {
            return;
            //do nothing until initial loading is done
        }
        isBusy = true;

        if (getNavDoc().getDataSource().getParams() != null) {
            // Writes the initial page back, replacing any page left by loadMore, and writes null
            // when none was captured.
            getNavDoc().getDataSource().getParams().put(KEY_PAGE, initialPaginationInfo);

            if (reloadWithParams != null) {
                getNavDoc().getDataSource().getParams().put(KEY_RELOAD_WITH_PARAMS, reloadWithParams);
            }
        }
        toggleLoadNewVisibility(false);
        if (newBlocks != null) {
            newBlocks.clear();
        }
        if (!Strings.isNullOrEmpty(searchQuery)) {
            search(searchQuery);
        } else {
            loadBlocks();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reports whether a load is running.
     */
    @Override
    public boolean isBusy() {
        return isBusy;
    }

    /**
     * Loads the next page with the given pagination params and appends it. The page key is set
     * only for this request and removed on both outcomes, so later first-page loads are not paged.
     */
    @SuppressLint("CheckResult")
    @Override
    public void loadMore(Map<String, Object> paginationParams) {
        isBusy = true;
        adapter.setLoading(true);

        getNavDoc().getDataSource().getParams().put(KEY_PAGE, paginationParams);
        SourceLoader.<List<BlockInfo>>forDataSource(getNavDoc().getDataSource(), getNavDoc().getId()).load(new TypeReference<List<BlockInfo>>() {
        }).subscribeOn(Schedulers.io()).subscribe(blocks -> {
            adapter.setLoading(false);
            getNavDoc().getDataSource().getParams().remove(KEY_PAGE);

            if (blocks != null) {
                // The search key in the params decides which list the page belongs to.
                if (getNavDoc().getDataSource().getParams().get(KEY_SEARCH) != null) {
                    searchBlocks.addAll(blocks);
                } else {
                    this.blocks.addAll(blocks);
                }

                adapterCollection.addAll(blocks);
                // The inserted range starts where the old adapter list ended: with 20 rows and 10
                // new ones, positions 20 through 29.
                adapter.notifyItemRangeInserted(adapterCollection.size() - blocks.size(), blocks.size());
                onDsResult();
            }

        }, error -> {
            Timber.e(error);
            adapter.setLoading(false);
            getNavDoc().getDataSource().getParams().remove(KEY_PAGE);
            onDsResult();
        });
    }

    /**
     * Shared end of every load: calls trackDsLoadFinished, clears the busy flag and the spinner,
     * and refreshes decorations.
     */
    private void onDsResult() {
        trackDsLoadFinished();
        isBusy = false;
        getNavView().getSwipeRefreshLayout().setRefreshing(false);
        view.invalidateAdapterDecorations();
    }

    /**
     * Shows the load-new button with the given label. The click listener clears itself before
     * adding items, so one tap adds the staged blocks once.
     */
    private void onNewItemsAvailable(String actionLabel) {

        TextView loadNewButton = getNavView().getViewHolder().newBlocksTextView;

        if (loadNewButton == null) {
            return;
        }

        loadNewButton.setText(actionLabel);
        toggleLoadNewVisibility(true);

        loadNewButton.setOnClickListener(clickedView -> {
            loadNewButton.setOnClickListener(null);
            addNewItems();
        });
    }

    /**
     * Prepends the staged blocks to the list. The adapter is told all old rows went away and the
     * full new list was inserted: with 10 rows and 3 staged, 10 rows are removed and 13 inserted
     * at 0. Then the list scrolls to the top and the staging list is emptied.
     */
    private void addNewItems() {
        View loadNewButton = getNavView().getViewHolder().newBlocksTextView;

        if (loadNewButton == null) {
            return;
        }

        toggleLoadNewVisibility(false);
        loadNewButton.setOnClickListener(null);
        adapter.notifyItemRangeRemoved(0, blocks.size());
        blocks.addAll(0, newBlocks);
        // The adapter shows adapterCollection, which mirrors blocks (as on insert).
        adapterCollection.clear();
        adapterCollection.addAll(blocks);
        adapter.notifyItemRangeInserted(0, blocks.size());

        view.getViewHolder().recyclerView.smoothScrollToPosition(0);
        newBlocks.clear();
        view.invalidateAdapterDecorations();
    }

    /**
     * Fades and scales the button in or out over 300 ms. A request that matches the current state,
     * visible and show or gone and hide, returns at once. Showing starts from alpha 0 at half size
     * and makes the view visible when the animation starts; hiding ends at alpha 0, then sets it
     * gone and drops its click listener.
     */
    private void toggleLoadNewVisibility(boolean showButton) {
        final TextView loadButton = getNavView().getViewHolder().newBlocksTextView;

        if ((loadButton.getVisibility() == View.VISIBLE && showButton) || (loadButton.getVisibility() == View.GONE && !showButton)) {
            return;
        }

        loadButton.setAlpha(showButton ? 0f : 0.95f);
        loadButton.setScaleX(showButton ? 0.5f : 1f);
        loadButton.setScaleY(showButton ? 0.5f : 1f);
        loadButton.animate()
                .alpha(showButton ? 0.95f : 0f)
                .scaleX(showButton ? 1f : 0.5f)
                .scaleY(showButton ? 1f : 0.5f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);

                        if (showButton) {
                            loadButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!showButton) {
                            loadButton.setVisibility(View.GONE);
                            loadButton.setOnClickListener(null);
                        }
                    }
                })
                .setDuration(300)
                .start();
    }


    /**
     * Linear scan for the first block whose id equals the given id without regard to case; returns
     * NOT_FOUND when none does.
     */
    private int findInCollection(String id, List<BlockInfo> collection) {

        for (int i = 0; i < collection.size(); i++) {
            if (collection.get(i).getId().equalsIgnoreCase(id)) {
                return i;
            }
        }

        return NOT_FOUND;
    }

    /**
     * Gives the base scrollable fragment the list's recycler view.
     */
    @NonNull
    @Override
    protected RecyclerView getRecyclerView() {
        return view.getViewHolder().recyclerView;
    }
}
