/*
 * Provides a filter editor for one nav fragment. newInstance puts that fragment's id and its
 * FiltersDocument into the arguments. onCreateView builds an expandable adapter from the
 * document's available filters and selected choices, and expands every group whose filter is not
 * collapsed. A click on a choice marks it in the adapter and records that a filter was changed.
 * The done menu item, the back button and clear-all all end in saveFiltersAndPopBack. That method
 * records an analytics event and, on a background task, writes the checked positions into the
 * document and stores it under its id in the event settings database. It then pops the back stack
 * on success, or hides the spinner and shows an error dialog on failure.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentManager;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.KeyValueDb;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.Filter;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.ui.elements.FilterExpandableAdapter;
import com.prirero.android.ui.views.FilterFragmentView;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.FilterEvent;

import java.io.IOException;
import java.util.Arrays;

public class FilterFragment extends CoreFragment {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    private static final String TAG = FilterFragment.class.getSimpleName();
    /**
     * Combined with the id of the filtered fragment to form the open and close breadcrumbs in
     * onStart and onStop.
     */
    private static final String BREAD_CRUMB_NAME = "filtering of ";
    FilterFragmentView view;

    private FiltersDocument filtersDoc;
    private FilterExpandableAdapter filtersAdapter;
    /**
     * Set on the first click on a choice and sent with the FilterEvent, so analytics can tell a
     * changed filter from an unchanged one.
     */
    private boolean isAFilterModified = false;

    public FilterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A retained instance keeps filtersDoc, the adapter and the modified flag across
        // configuration changes, while onCreateView builds a new view. setHasOptionsMenu turns on
        // the onCreateOptionsMenu callbacks.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        ReportingUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME + getFilteringFragmentId());
        super.onStart();
        registerBackPressedListener();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        clearMenu();
        super.onCreateOptionsMenu(menu, inflater);
        inflateActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_filter);
        FilterFragment that = this;
        view = new FilterFragmentView(rootView);
        filtersDoc = getFiltersDoc();
        filtersAdapter = new FilterExpandableAdapter(
                getActivity(), filtersDoc.getAvailableFilters(), filtersDoc.getSelectedFilterChoices());
        view.setAdapter(filtersAdapter);
        // Returning false leaves the ExpandableListView's default child-click handling in place.
        view.setOnChildClickListener((ExpandableListView parent, View v, int groupPosition, int childPosition, long id) -> {
            filtersAdapter.setClicked(groupPosition, childPosition);
            isAFilterModified = true;
            return false;
        });
        // Only logs the click; returning false keeps the default expand and collapse behavior.
        view.setOnGroupClickListener((ExpandableListView parent, View v, int groupPosition, long id) -> {
                    PrireRoLog.v(TAG, groupPosition + " : " + groupPosition + " " + "ids: " + Arrays.toString(that.view.getCheckedItemIds()) + "\n id: " + id);

                    return false;
                }
        );

        // Group index i is the filter at index i in the available filters that built the adapter,
        // so the two indexes line up.
        for (int i = 0; i < filtersAdapter.getGroupCount(); i++) {
            if (!filtersDoc.getAvailableFilters().get(i).isCollapsed()) {
                view.getExpandableListView().expandGroup(i);
            }
        }

        return rootView;
    }

    @Override
    public void onStop() {
        ReportingUtils.leaveCloseScreenBreadcrumb(BREAD_CRUMB_NAME + getFilteringFragmentId());
        super.onStop();
    }

    private void inflateActionBar() {
        Menu menu = inflateMenu(R.menu.filters_menu);
        MenuItem item = menu.findItem(R.id.menu_done);
        // Both menu titles come from translation keys, not fixed strings.
        item.setTitle(TrHelper.getInstance().find("general.done"));
        FilterFragment that = this;
        item.setOnMenuItemClickListener((MenuItem menuItem) -> {
            that.saveFiltersAndPopBack();
            return true;
        });
        item = menu.findItem(R.id.menu_clear_all);
        item.setTitle(TrHelper.getInstance().find("filters.clear_all"));
        item.setOnMenuItemClickListener((MenuItem menuItem) -> {
            // Clear-all empties the adapter and then goes through onBackPressed, so the cleared
            // state is saved and the screen closes.
            that.filtersAdapter.clear();
            FilterFragment.this.onBackPressed();
            return true;
        });
        Themer.themeMenuIcons(menu);
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed and always saves, so leaving this screen by back keeps the
        // current choices.
        saveFiltersAndPopBack();
        return true;
    }

    private void saveFiltersAndPopBack() {
        // The spinner stays visible until the save finishes; onError hides it, and on success the
        // fragment is popped off the stack.
        view.showSpinner();
        trackFilterEvent();
        new SimpleTask() {
            @Override
            protected void doInBackground() throws IOException, KeyValueDb.KeyValueDbException {
                KeyValueDb eventSettings = mApp.getActiveEvent().getEventSettingsDb();
                // The checked positions are copied into the document before it is written, so the
                // stored document holds the new choices.
                filtersDoc.setSelectedFilterChoices(filtersAdapter.getCheckedPositions());
                eventSettings.put(FilterFragment.this.filtersDoc.getId(), FilterFragment.this.filtersDoc);
            }

            @Override
            protected void onError(Throwable e) {
                view.hideSpinner();
                super.onError(e);
                ErrorUiNotifier.showDialog(1600, "general.operation_failed");
            }

            @Override
            protected void onSuccess() {
                // The pop runs through AppHelper's callback, using the fragment manager that the
                // callback supplies.
                AppHelper.INSTANCE.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                    @Override
                    public void onAppVisible(FragmentManager manager) {
                        manager.popBackStack();
                    }
                });
            }
        }.execute();
    }

    private void trackFilterEvent() {
        AnalyticManager.getInstance().add(
                new FilterEvent(true, isAFilterModified));
    }

    /**
     * If doc is null, its key is left out, and getFiltersDoc then returns null.
     */
    public static FilterFragment newInstance(String nodId, FiltersDocument doc) {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putString("nav_fragment_under_filtering_id", nodId);
        if (doc != null) {
            args.putSerializable("doc_of_filters_with_choices", doc);
        }
        fragment.setArguments(args);
        return fragment;
    }

    protected FiltersDocument getFiltersDoc() {
        return (FiltersDocument) getArguments().getSerializable("doc_of_filters_with_choices");
    }

    /**
     * The id is used only to build the breadcrumb names.
     */
    protected String getFilteringFragmentId() {
        return getArguments().getString("nav_fragment_under_filtering_id");
    }
}
