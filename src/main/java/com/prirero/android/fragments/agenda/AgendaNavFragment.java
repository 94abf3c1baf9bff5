/*
 * Shows an agenda as a pager of day pages, built from a calendar data source and an optional
 * filters data source. The calendar load fills calendarIndices (the enabled days) and pagerOffset
 * (running count of disabled days), which map between calendar day indices and pager positions in
 * both directions. The pager is created once a non-empty calendar exists and the filters are
 * either loaded or not in use. Each page asks agendaProvider for rows, which writes pagination,
 * selected filters and the static searchText into the nav doc's data source params before loading.
 * Filter and search changes both go through narrowResults, and reload notifications either reload
 * both sources or are re-sent as local broadcasts.
 */
package com.prirero.android.fragments.agenda;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Strings;
import com.google.common.collect.Multimap;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.AgendaViewPagerAdapter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.DelayedAppReloadReceiver;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FilterCategory;
import com.prirero.android.models.agenda.BaseAgendaRowInfo;
import com.prirero.android.models.agenda.DayInfo;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.models.navdoc.AgendaNavDoc;
import com.prirero.android.ui.views.AgendaFragmentView;
import com.prirero.android.ui.views.agenda.CalendarPicker;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.SearchEvent;
import com.prirero.android.utils.function.Callback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgendaNavFragment extends NavFragment<AgendaNavDoc, AgendaFragmentView> implements CalendarPicker.Callbacks {

    /**
     * Keys under which getAgendaRows writes the search text, pagination info and selected filters
     * into the nav doc's data source params.
     */
    public static final String KEY_SEARCH = "search";
    public static final String KEY_PAGINATION = "page";
    public static final String KEY_FILTERS = "filters";

    protected AgendaViewPagerAdapter pagerAdapter;
    protected AgendaFragmentView view;

    SearchView searchView;
    private AgendaProvider agendaProvider;
    public ArrayList<FilterCategory> filterCategories;
    private MenuItem filtersMenuItem;
    private MenuItem searchItem;
    /**
     * Set to the current time by narrowResults and read back through
     * agendaProvider.getLastNarrowingTimestamp.
     */
    private long lastNarrowingTimestamp;
    /**
     * The first two are notification keys handled in onNotificationData; the last two are the
     * local broadcast actions they are re-sent as.
     */
    public static final String RELOAD_ON_UPDATE = "rows:update";
    public static final String RELOAD_ON_RELOAD_SLOT = "agenda:reload-slot";
    public static final String AGENDA_DAY_UPDATE = "rowsUpdated";
    public static final String AGENDA_SLOT_RELOAD = "slotUpdated";
    /**
     * Captured in onStart so onConfigurationChanged only reacts to a real orientation change.
     */
    private int screenOrientation;
    /**
     * Static, so the text outlives this fragment instance and is shared by all of them;
     * SearchQueryListener writes it directly.
     */
    static String searchText;

    @Override
    public void onStart() {
        super.onStart();
        getView().setTag("with_pager");
        screenOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void setTitle() {
        super.setTitle(getTrHelper().find(getNavDoc().getTitle()));
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();

        analyticsNavEvent.setDs(getNavDoc().getCalendarDs());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment and handed to the pager adapter; it reads calendarIndices,
        // calendarInfo and searchText at call time, so later loads and searches are seen without
        // recreating it.
        agendaProvider = new AgendaProvider() {

            private static final long serialVersionUID = -1551598439919204106L;

            @Override
            public long getLastNarrowingTimestamp() {
                return lastNarrowingTimestamp;
            }

            @Override
            public int getNumberOfDays() {
                // Zero until onCalendarInfoLoaded has built the indices.
                return calendarIndices != null ? calendarIndices.size() : 0;
            }

            @Override
            public ArrayList<Integer> getCalendarIndices() {
                return calendarIndices;
            }

            @Override
            public void getAgendaRows(int dayIndex, Map<String, Object> paginationInfo, final TypedSourceConsumer<List<BaseAgendaRowInfo>> consumer) {
                // Params are only written when the data source has a params map; the load below
                // still runs without them.
                if (getNavDoc().getDataSource().getParams() != null) {
                    // A null paginationInfo falls back to the pagination stored on the calendar
                    // day at dayIndex.
                    getNavDoc().getDataSource().getParams().put(KEY_PAGINATION, paginationInfo == null ? calendarInfo.getDays().get(dayIndex).getPaginationInfo() : paginationInfo);
                    getNavDoc().getDataSource().getParams().put(KEY_FILTERS, getSelectedFilterOptions());
                    // An empty search removes the key rather than sending an empty string.
                    if (Strings.isNullOrEmpty(searchText)) {
                        getNavDoc().getDataSource().getParams().remove(KEY_SEARCH);
                    } else {
                        getNavDoc().getDataSource().getParams().put(KEY_SEARCH, searchText);
                    }
                }
                // The shared params map is changed in place before every call, so the loader reads
                // whatever this call just wrote.
                getNavDoc().getSourceLoader().loadTypedSource(new TypeReference<List<BaseAgendaRowInfo>>() {
                }, consumer);
            }

            @Override
            public AgendaNavDoc.EmptyStateData getEmptyStateData() {
                // Any selected filter or non-empty search picks the no-results state; otherwise
                // the no-content state is shown.
                if ((getSelectedFilterOptions() != null && !getSelectedFilterOptions().isEmpty()) ||
                        (searchText != null && !searchText.isEmpty())) return navDoc.getNoResults();
                else return navDoc.getNoContent();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflateFragmentView(inflater, container, R.layout.fragment_agenda_nav);

        view = new AgendaFragmentView(this, getNavDoc(), layout);
        // Calendar, filters and adapter survive view recreation. If calendar and adapter exist, the
        // pager is rebuilt straight away. If not, only the missing parts are loaded. The calls with
        // false skip loading days here, because the async loaders trigger loadDaysIfReady themselves.
        if (calendarInfo == null || pagerAdapter == null) {
            view.showProgressBar();
            if (calendarInfo == null) {
                loadCalendarFromDs();
            } else {
                onCalendarInfoLoaded(false);
            }
            if (filterCategories == null) {
                loadFiltersFromDs(null);
            } else {
                onFiltersLoaded(false, null);
            }
        } else {
            onCalendarInfoLoaded(false);
            // Adapter kept from before: only reattach it to the new pager view.
            initPager();
        }

        restoreSearchTextEventually();
        view.setupViews();

        return view.getView();
    }

    /**
     * Falls back to the nav doc's search term only when no search text is held yet, so a typed
     * search survives view recreation.
     */
    private void restoreSearchTextEventually() {
        if (searchText == null || searchText.isEmpty()) {
            searchText = getNavDoc().getSearchTerm();
        }
    }

    private void initPager() {
        if (pagerAdapter == null) {
            pagerAdapter = new AgendaViewPagerAdapter(getChildFragmentManager(), agendaProvider);
        }
        view.getViewHolder().pager.setAdapter(pagerAdapter);
        // Converts a calendar index to a pager position by subtracting the disabled days up to it:
        // with days [on, off, on, on], pagerOffset is [0, 1, 1, 1], so selected day 3 opens page
        // 2.
        view.getViewHolder().pager.setCurrentItem(calendarInfo.getSelectedDay() - pagerOffset[calendarInfo.getSelectedDay()]);
        view.getViewHolder().pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ignore
            }

            @Override
            public void onPageSelected(int position) {
                // Reverse mapping through calendarIndices: in the example above it is [0, 2, 3],
                // so page 2 selects calendar day 3.
                view.getViewHolder().getCalendarPicker().updateSelectedPosition(calendarIndices.get(position));
                calendarInfo.setSelectedDay(calendarIndices.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // ignore
            }
        });
        // Stops the ViewPager from saving and restoring its own state, so the page chosen from
        // calendarInfo above is the one shown.
        view.getViewHolder().pager.setSaveEnabled(false);
    }

    private void loadCalendarFromDs() {
        trackDsLoadStart();

        // Loaded per nav doc id; the result replaces calendarInfo only when it has days.
        SourceLoader.forDataSource(navDoc.getCalendarDs(), navDoc.getId())
                .loadTypedSource(new TypeReference<CalendarInfo>() {
                }, new TypedSourceConsumer<CalendarInfo>() {
                    @Override
                    public void onTypedSourceLoaded(final CalendarInfo calendarInfo) {

                        trackDsLoadFinished();

                        view.hideProgressBar();
                        // A null or day-less result just hides the progress bar and keeps any
                        // previous calendar.
                        if (calendarInfo == null || calendarInfo.getDays() == null || calendarInfo.getDays().isEmpty()) {
                            return;
                        }
                        AgendaNavFragment.this.calendarInfo = calendarInfo;
                        onCalendarInfoLoaded(true);
                    }
                });
    }

    /**
     * pagerOffset[i] counts disabled days at or before calendar index i; calendarIndices lists the
     * enabled calendar indices in order, one per pager page.
     */
    private int[] pagerOffset;
    private ArrayList<Integer> calendarIndices;
    private CalendarInfo calendarInfo;

    private void onCalendarInfoLoaded(boolean loadDays) {
        pagerOffset = new int[calendarInfo.getDays().size()];
        calendarIndices = new ArrayList<Integer>();
        int emptySum = 0;
        for (int index = 0; index < calendarInfo.getDays().size(); index++) {
            if (!calendarInfo.getDays().get(index).isEnabled()) {
                emptySum++;
            } else {
                calendarIndices.add(index);
            }
            // Stored after the increment, so a disabled day counts itself.
            pagerOffset[index] = emptySum;
        }
        // Every day disabled: hide the picker and show the empty state instead of a pager.
        if (emptySum == calendarInfo.getDays().size()) {
            view.getViewHolder().getCalendarPicker().setVisibility(View.GONE);
            view.showNoData(agendaProvider.getEmptyStateData());
        } else {
            view.hideNoData();
            // A single day needs no picker.
            if (calendarInfo.getDays().size() == 1) {
                view.getViewHolder().getCalendarPicker().setVisibility(View.GONE);
            } else {
                view.getViewHolder().getCalendarPicker().setVisibility(View.VISIBLE);
                view.getViewHolder().getCalendarPicker().setDays(calendarInfo.getDays());
                view.getViewHolder().getCalendarPicker().setListener(this);
            }
            // Posted so the picker updates its selection after the current UI pass.
            view.getViewHolder().getCalendarPicker().post(() -> view.getViewHolder().getCalendarPicker().updateSelectedPosition(calendarInfo.getSelectedDay()));
            // False when the view is being rebuilt, because loading days is then left to the async
            // loaders.
            if (loadDays) {
                loadDaysIfReady();
            }
        }
    }

    /**
     * Called from both async loaders, so whichever of calendar and filters finishes last starts
     * the days.
     */
    private void loadDaysIfReady() {
        if (calendarInfo != null && calendarInfo.getDays() != null && !calendarInfo.getDays().isEmpty()) {
            if (filterCategories != null || navDoc.getFiltersDs() == null || !navDoc.getFiltersDs().isEnabled()) {
                if (pagerAdapter == null) {
                    initPager();
                } else {
                    // Adapter already exists, as after a reload: tell it the calendar and filters
                    // are ready again.
                    pagerAdapter.onNavReady();
                }
            }
        }
    }

    /**
     * The optional callback runs after the categories are stored, which lets the filter button
     * open the dialog after a lazy load.
     */
    private void loadFiltersFromDs(Callback callback) {
        SourceLoader.forDataSource(navDoc.getFiltersDs(), navDoc.getId())
                .loadTypedSource(new TypeReference<ArrayList<FilterCategory>>() {
                }, new TypedSourceConsumer<ArrayList<FilterCategory>>() {
                    @Override
                    public void onTypedSourceLoaded(ArrayList<FilterCategory> result) {
                        // A null result is stored as is, which keeps loadDaysIfReady waiting while
                        // the filters source is enabled.
                        AgendaNavFragment.this.filterCategories = result;
                        onFiltersLoaded(true, callback);
                    }
                });
    }

    private void onFiltersLoaded(boolean loadDays, Callback callback) {
        if (loadDays) {
            loadDaysIfReady();
        }
        if (callback != null) {
            callback.call();
        }
    }

    /**
     * Does nothing before the pager exists; the new timestamp is already readable through
     * agendaProvider when the adapter is notified.
     */
    final void narrowResults() {
        if (pagerAdapter == null) {
            return;
        }
        lastNarrowingTimestamp = System.currentTimeMillis();
        pagerAdapter.notifyDataSetChanged();
    }

    private void showFilterDialog() {
        FiltersBottomSheet bottomSheet = new FiltersBottomSheet();
        bottomSheet.setFilters(filterCategories);
        // Each change reported by the sheet re-runs narrowResults.
        bottomSheet.setFiltersObserver(() -> narrowResults());
        if(getFragmentManager() != null) {
            bottomSheet.show(getFragmentManager(), "agenda_filter_dialog");
        }
    }

    /**
     * Filtering applies only when the nav doc has a filters source and it is enabled.
     */
    private boolean isFilterable() {
        return navDoc != null && navDoc.getFiltersDs() != null && navDoc.getFiltersDs().isEnabled();
    }

    @Override
    public void setNavMenu() {
        final Menu menu = inflateMenu(R.menu.list_nav_options);

        filtersMenuItem = menu.findItem(R.id.menu_filtering_trigger);
        if (isFilterable()) {
            // Filters are fetched on the first tap if not loaded yet, and the dialog then opens
            // from the load callback.
            filtersMenuItem.setOnMenuItemClickListener( item -> {
                if (filterCategories == null) {
                    loadFiltersFromDs(() -> showFilterDialog());
                } else {
                    showFilterDialog();
                }
                return false;
            });
            // The icon shows whether any filter option is currently selected.
            if (getSelectedFilterOptions() != null && !getSelectedFilterOptions().isEmpty()) {
                filtersMenuItem.setIcon(R.drawable.ic_filter_selected);
            } else {
                filtersMenuItem.setIcon(R.drawable.ic_filter_unselected);
            }
            Themer.themeMenuItemIcon(filtersMenuItem);
        } else {
            filtersMenuItem.setVisible(false);
        }

        searchItem = menu.findItem(R.id.menu_search);
        // Without a search item in the menu there is no search view to set up.
        if (searchItem == null) {
            return;
        }
        searchItem.setTitle(getTrHelper().find("general.search"));

        initSearchView();
    }

    @VisibleForTesting
    public void initSearchView() {

        searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
        // Combines the multi-line flag with the filter variation for the search field.
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_VARIATION_FILTER);
        int searchOptions = searchView.getImeOptions();
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to a full-screen edit field,
        // such as in landscape.
        searchView.setImeOptions(searchOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The filter button is hidden while the search field is open.
        searchView.setOnSearchClickListener(v -> {
            hideFilterMenuItem();
            trackSearchEvent();
        });

        // Closing the search restores the filter button only when filtering applies.
        searchView.setOnCloseListener(() -> {
            // need to provide it back
            if(isFilterable()) {
                showFilterMenuItem();
            }
            searchView.onActionViewCollapsed();
            DeviceHelper.hideKeyboard(PrireRoApplication.getInstance().getApplicationContext(), searchView);
            // Returning true means the close is handled here instead of by SearchView's default.
            return true;
        });

        searchView.setOnQueryTextListener(new SearchQueryListener(this));

        // Expand search view if it was previously used
        if (!Strings.isNullOrEmpty(searchText)) {
            searchView.setQuery(searchText, false);
            // Opens the field with the saved text, then drops focus so the keyboard does not come
            // up.
            searchView.setIconified(false);
            searchView.clearFocus();
        }

        DeviceHelper.forceHideKeyboard(getActivity());
    }

    private void trackSearchEvent() {
        AnalyticManager.getInstance().add(new SearchEvent(true));
    }

    @VisibleForTesting
    public void hideFilterMenuItem() {
        if (filtersMenuItem.isVisible()) {
            filtersMenuItem.setVisible(false);
        }
    }

    @VisibleForTesting
    public void showFilterMenuItem() {
        if (!filtersMenuItem.isVisible()) {
            filtersMenuItem.setVisible(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change re-centres the picker on the selected day, after a 100 ms
        // delay.
        if(newConfig.orientation != screenOrientation) {
            screenOrientation = newConfig.orientation;
            view.getViewHolder().getCalendarPicker().postDelayed(() -> view.getViewHolder().getCalendarPicker().scrollToSelectedPosition(),100);
        }
    }

    @Override
    @NonNull
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        // Document changes and plain notifications both reload everything; keyed notification data
        // is routed per entry.
        return new DelayedAppReloadReceiver() {

            @Override
            protected void onDocumentChanged(List<HashMap<String, Object>> addedModelsIds) {
                onReloadTriggered();
            }

            @Override
            protected void onNotify() {
                onReloadTriggered();
            }

            @Override
            protected void onNotificationData(Multimap<String, HashMap<String, Object>> notificationsByKeys) {
                // Each entry is handled separately, so several values under one key each produce
                // their own broadcast.
                for(Map.Entry<String, HashMap<String, Object>> entry : notificationsByKeys.entries()) {
                    AgendaNavFragment.this.onNotificationData(entry.getKey(), entry.getValue());
                }
            }
        };
    }

    private void onNotificationData(String key, HashMap<String, Object> data) {
        // Keys other than the two reload keys are ignored.
        switch (key) {
            case RELOAD_ON_UPDATE:
                Intent updateIntent = new Intent(AGENDA_DAY_UPDATE);
                updateIntent.putExtra("data", data);
                // The notification data is passed on under the "data" extra to local receivers of
                // the action.
                LocalBroadcastManager.getInstance(mApp).sendBroadcast(updateIntent);
                break;
            case RELOAD_ON_RELOAD_SLOT:
                Intent slotIntent = new Intent(AGENDA_SLOT_RELOAD);
                slotIntent.putExtra("data", data);
                LocalBroadcastManager.getInstance(mApp).sendBroadcast(slotIntent);
                break;
        }
    }

    @Override
    protected void onReloadTriggered() {
        // Both loaders end in loadDaysIfReady, which refreshes the existing adapter through
        // onNavReady.
        loadCalendarFromDs();
        loadFiltersFromDs(null);
    }

    @Nullable
    private List<Map<String, Object>> getSelectedFilterOptions() {
        // Returns null rather than an empty list when nothing is selected. Example: category field
        // "room" with option A selected and B not gives [{field: room, value: [A]}].
        List<Map<String, Object>> selectedFilters = null;
        if (filterCategories != null && !filterCategories.isEmpty()) {
            for (FilterCategory category : filterCategories) {
                if (category.getOptions() == null || category.getOptions().isEmpty()) {
                    continue;
                }
                List<String> fieldValues = new ArrayList<>();
                for (FilterCategory.FilterOption option : category.getOptions()) {
                    if (option == null || !option.isSelected()) {
                        continue;
                    }
                    fieldValues.add(option.getValue());
                }
                if (fieldValues.isEmpty()) {
                    continue;
                }
                if (selectedFilters == null) {
                    selectedFilters = new ArrayList<>();
                }
                Map<String, Object> filter = new HashMap<>();
                filter.put("field", category.getField());
                filter.put("value", fieldValues);
                selectedFilters.add(filter);
            }
        }
        return selectedFilters;
    }

    @Override
    public void onDayPicked(int index) {
        // The picker reports a calendar index, which is converted to a pager position the same way
        // as in initPager.
        view.getViewHolder().pager.setCurrentItem(index - pagerOffset[index], true);
        calendarInfo.setSelectedDay(index);
    }

    /**
     * Calendar as read from the calendar data source via Jackson; it is kept across view
     * recreation, and selectedDay is updated as the user changes pages or picks a day.
     */
    public static class CalendarInfo implements Serializable {

        private static final long serialVersionUID = -2170373960965294959L;

        @JsonProperty("days")
        private List<DayInfo> days;

        @JsonProperty("selected_day_index")
        private int selectedDay;

        public List<DayInfo> getDays() {
            return days;
        }

        public int getSelectedDay() {
            return selectedDay;
        }

        public void setSelectedDay(int selectedDay) {
            this.selectedDay = selectedDay;
        }
    }
}
