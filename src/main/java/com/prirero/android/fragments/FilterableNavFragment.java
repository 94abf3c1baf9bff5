/*
 * Base class for nav fragments whose nav document defines filter settings.
 * loadAndBuildFiltersChoices builds filters from those settings and the inflated rows, and loads
 * or creates the matching FiltersDocument in event settings. It then publishes the document to the
 * volatile filtersDocument field, updates the menu icon, and may apply the filter to the view.
 * addFiltersMenu binds the filter menu item. The item is hidden when there is nothing to filter; a
 * click starts a task that waits until filtersDocument is set and then opens FilterFragment with
 * it. onStop cancels that waiting task.
 */
package com.prirero.android.fragments;

import android.view.MenuItem;
import android.widget.Toast;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.KeyValueDb;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.Filter;
import com.prirero.android.models.FilterSettings;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.navdoc.SearchableAndFilterableNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.views.FilterableFragmentView;
import com.prirero.android.utils.RenderValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public abstract class FilterableNavFragment<ND extends SearchableAndFilterableNavDoc, V extends FilterableFragmentView<?, ?>> extends ScrollableNavFragment<ND, V> {
    /**
     * Volatile because the background wait loop reads it while the load callbacks write it.
     */
    protected volatile FiltersDocument filtersDocument;
    /**
     * Holds the task started by a menu click; it is cleared when the task succeeds or fails, and
     * cancelled in onStop.
     */
    protected SimpleTask checkFiltersDocTask;
    protected MenuItem filtersMenuItem;
    protected boolean filterMenuClicked;


    @Override
    public void onStop() {
        if (checkFiltersDocTask != null) {
            // Cancels any wait that a filter-menu click started and that has not finished yet.
            checkFiltersDocTask.cancel(true);
        }
        super.onStop();
    }

    protected boolean shouldAddFilterMenu () {
        // Requires a nav document with at least one filter setting and an id, since the id names
        // both the filter document and the fragment tag.
        return getNavDoc() != null &&
                getNavDoc().getFilterSettings() != null &&
                getNavDoc().getFilterSettings().size() > 0 && getNavDoc().getId() != null;
    }

    protected final void addFiltersMenu(MenuItem menu) {
        if (menu == null) return;

        // The item is stored even when it ends up hidden, so that a later load result can still
        // update its icon.
        filtersMenuItem = menu;

        if (!shouldAddFilterMenu()) {
            menu.setVisible(false);
            return;
        }

        // If the document has already loaded, the icon shows its selection state now; otherwise
        // the load's onSuccess sets the icon later.
        if (filtersDocument != null) {
            menu.setIcon(filtersDocument.hashSelectedFilters() ? R.drawable.ic_filter_selected : R.drawable.ic_filter_unselected);
            Themer.themeMenuItemIcon(menu);
        }

        FilterableNavFragment that = this;

        menu.setOnMenuItemClickListener(menuItem -> {
            filterMenuClicked = true;
            checkFiltersDocTask =
                    new SimpleTask() {
                        @Override
                        protected void doInBackground() throws Exception {
                            // Polls once a second until a document is published. The load's
                            // onSuccess and onError both assign filtersDocument, so either outcome
                            // ends this wait.
                            while (that.filtersDocument == null) {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(1), 0);
                            }
                        }

                        @Override
                        protected void onSuccess() {
                            checkFiltersDocTask = null;
                            showFilterFragmentEventually();
                        }

                        @Override
                        protected void onError(Throwable t) {
                            // If the wait fails, a short toast is shown and the task reference is
                            // cleared, so another click can start a new wait.
                            Toast.makeText(PrireRoApplication.getInstance().getApplicationContext(),
                                    "Unable to display filter try again or contact PrireRo", Toast.LENGTH_SHORT).show();
                            checkFiltersDocTask = null;
                        }
                    };
            checkFiltersDocTask.execute();
            return true;
        });
    }

    final void showFilterFragmentEventually() {
        String id = getNavDoc().getId();
        FilterFragment fragment = FilterFragment.newInstance(id, filtersDocument);

        // For example, the id "news" gives the tag "news-filter". If a fragment with that tag
        // already exists, or there is no activity, nothing is added, so repeated clicks do not
        // stack filter screens.
        String tag = id + "-filter";

        if (getActivity() != null && getActivity().getSupportFragmentManager().findFragmentByTag(tag) == null) {
            FragmentHelper.addTopFragment(fragment, tag, false);
        }
    }

    /**
     * Returns without doing anything when the nav document has no id or no filter settings.
     * Otherwise a background task builds the current filters and fetches the stored document. Its
     * result, or a fallback created on error, is published on completion.
     */
    protected void loadAndBuildFiltersChoices(boolean isAutoFiltering, final List<? extends BaseRowInfo> inflatedRows) {
        if (getNavDoc().getId() == null || getNavDoc().getFilterSettings() == null) {
            return;
        }
        new AsyncTask<Void, Void, FiltersDocument>() {
            @Override
            protected FiltersDocument doInBackground(Void... params) throws IOException {
                KeyValueDb eventSettings = mApp.getActiveEvent().getEventSettingsDb();
                String generatedId = FiltersDocument.generateFilterId(getNavDoc());
                ArrayList<Filter> availableFilters =
                        renderedFilters(getNavDoc().getFilterSettings(), inflatedRows);
                FiltersDocument retrievedDoc;
                try {
                    retrievedDoc = eventSettings.get(generatedId, FiltersDocument.class);
                    // Lists are equal when they hold equal Filter elements in the same order, so
                    // any change in titles, choices or order counts as a new filter set.
                    if (!availableFilters.equals(retrievedDoc.getAvailableFilters())) {
                        retrievedDoc.setAvailableFilters(availableFilters);
                        // The saved selections were made against the old filter list, so they are
                        // cleared.
                        retrievedDoc.setSelectedFilterChoices(null);
                    }
                } catch (KeyValueDb.KeyValueDbException e) {
                    Timber.i("Filter doc doesn't exist yet, create a new one for " + getNavDoc().getId(), e);
                    retrievedDoc = new FiltersDocument();
                    retrievedDoc.setId(FiltersDocument.generateFilterId(getNavDoc()));
                    retrievedDoc.setAvailableFilters(availableFilters);
                    eventSettings.put(generatedId, retrievedDoc);
                }
                return retrievedDoc;
            }

            @Override
            protected void onError(Throwable throwable) {
                Timber.e("Error at loading filter for doc: " + getNavDoc().getId(), throwable);
                // An empty document is published even on error, so a pending menu wait still ends
                // and the filter screen can open.
                filtersDocument = new FiltersDocument();
                filtersDocument.setId(FiltersDocument.generateFilterId(getNavDoc()));
            }

            @Override
            protected void onSuccess(FiltersDocument result) {
                filtersDocument = result;
                if (filtersMenuItem != null) {
                    filtersMenuItem.setIcon(filtersDocument.hashSelectedFilters() ? R.drawable.ic_filter_selected : R.drawable.ic_filter_unselected);
                    Themer.themeMenuItemIcon(filtersMenuItem);
                }
                // When isAutoFiltering is false, the filter is always applied. When it is true,
                // the filter is applied only if the document has saved selections.
                if (!isAutoFiltering || filtersDocument.hashSelectedFilters()) {
                    // if is an auto filtering and currently has filters, hit filter
                    if (view == null) return;
                    if (filtersDocument.hashSelectedFilters()) {
                        view.displaySnackbar(getTrHelper().find("filters.applying_filters"), 0);

                    }
                    view.filter(filtersDocument);
                }
            }
        }.execute();
    }

    /**
     * Builds one Filter for each setting that is not reset, in the order of the settings. When
     * there are no predefined values and rows are given, the choices are the values from every row
     * with duplicates removed, sorted without regard to case. For example, rows giving ["b", "A"]
     * and then ["a", "b"] collect ["b", "A", "a"], which sorts to ["A", "a", "b"].
     */
    protected ArrayList<Filter> renderedFilters(List<FilterSettings> settings, List<? extends BaseRowInfo> inflatedRows) {
        // Reset settings are skipped, so the list can end up shorter than its initial capacity.
        ArrayList<Filter> renderedFilters = new ArrayList<>(settings.size());
        FilterSettings setting;

        for (int i = 0; i < settings.size(); i++) {
            setting = settings.get(i);
            // Settings flagged with the `reset` property produce no filter.
            if (setting.isReset()) continue;

            // Gather filter name and filter choices
            Filter filter = new Filter();
            filter.setTitle(MustacheHelper.execute(setting.getTitleTemplate(), new RenderValues()));
            filter.setCollapsed(setting.isCollapsed()); // Set default collapsed status

            // Gather choices from all rows or from predefined filters markers in settings
            ArrayList<String> choices = new ArrayList<>();
            // If there aren't predefined choices
            if (setting.getPredefinedValues().isEmpty() && inflatedRows != null) {
                for (BaseRowInfo inflatedRow : inflatedRows) {
                    List<String> rowChoices = setting.getRenderedFilterChoiceValuesForRow(inflatedRow.rawData);
                    // Removing values already collected keeps each exact string once; the match is
                    // case-sensitive, so "A" and "a" both stay.
                    rowChoices.removeAll(choices);
                    choices.addAll(rowChoices);
                }
            } else {
                // Fill choices with predefinedValues
                choices.addAll(setting.getPredefinedValues());
            }

            Collections.sort(choices, String.CASE_INSENSITIVE_ORDER);
            filter.setChoicesName(choices);
            renderedFilters.add(filter);
        }
        return renderedFilters;
    }


}
