/*
 * Adds search and filtering on top of ListRecyclerAdapter by keeping a second list, filteredList,
 * that holds the rows actually shown while the full list stays in place. filter() stores the
 * current FiltersDocument, and search() always starts from the full list narrowed by those stored
 * filters, so a search never drops the active filters. Each change rebuilds filteredList and then
 * notifies the RecyclerView.
 */
package com.prirero.android.adapters.recyclerviews;

import com.prirero.android.patched.ArrayMap;

import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.Filter;
import com.prirero.android.models.FilterSettings;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.navdoc.SearchableAndFilterableNavDoc;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FilterableListRecyclerAdapter<ND extends SearchableAndFilterableNavDoc> extends ListRecyclerAdapter<ND, BaseRowInflater.BaseRowViewHolder, BaseRowInfo> {

    /**
     * Rows currently shown; getVisibleList returns it, so item count and binding follow the search
     * and filter results.
     */
    protected List<BaseRowInfo> filteredList = new ArrayList<>();
    /**
     * Last filters applied; null means no filtering.
     */
    private FiltersDocument currentFilters;

    public FilterableListRecyclerAdapter(ND navDoc) {
        super(navDoc);
    }

    @Override
    public List<BaseRowInfo> getVisibleList() {
        return filteredList;
    }

    /**
     * An empty query only reapplies the filters; otherwise rows are matched against the lowercased
     * query.
     */
    public void search(String query) {

        List<BaseRowInfo> searchList = getFilteredList();

        if (query.isEmpty()) {
            refreshList(searchList);
        } else {
            refreshList(searchValues(searchList, query.toLowerCase(), navDoc.getSearchTemplate()));
        }
        notifyDataSetChanged();
    }

    public void filter(FiltersDocument filters) {
        this.currentFilters = filters;
        refreshList(getFilteredList());
        notifyDataSetChanged();
    }

    /**
     * Returns the full list itself when no filters are set, otherwise a new filtered list.
     */
    private List<BaseRowInfo> getFilteredList() {
        List<BaseRowInfo> searchList = list;
        if (currentFilters != null) {
            searchList = filterValues(searchList, currentFilters, navDoc.getFilterSettings());
        }
        return searchList;
    }

    @Override
    public void addAll(List<BaseRowInfo> rowInfos) {
        super.addAll(rowInfos);
        filteredList.addAll(rowInfos);
    }

    @Override
    public void clear() {
        super.clear();
        filteredList.clear();
    }

    /**
     * Replaces the visible rows with newList.
     */
    protected void refreshList(List<BaseRowInfo> newList) {
        filteredList.clear();
        getVisibleList().addAll(newList);
    }

    private List<BaseRowInfo> searchValues(List<BaseRowInfo> candidates, String searchTerm, String searchTemplate) {
        List<BaseRowInfo> result = new ArrayList<>();
        String loweredSearchTerm = searchTerm.toLowerCase();

        for (int index = 0; index < candidates.size(); index++) {
            BaseRowInfo candidate = candidates.get(index);
            if (match(candidate.rawData, loweredSearchTerm, searchTemplate)) {
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * Renders the nav doc's search template with the row's data and removes all whitespace from
     * both texts before the contains check. A row rendered as "John Smith" matches the query
     * "johns", because "johnsmith" contains "johns".
     */
    protected boolean match(RenderValues context, String loweredSearchTerm, String searchTemplate) {
            String searchTargetLowered = MustacheHelper.execute(searchTemplate, context).toLowerCase();
            // An '&' not already followed by "amp;" becomes "&amp;", so "a&b" is looked up as
            // "a&amp;b" in the rendered text.
            String escapedSearchTerm = replaceSpecialCharacters(loweredSearchTerm);
            return StringUtils.deleteWhitespace(searchTargetLowered).contains(StringUtils.deleteWhitespace(escapedSearchTerm));
    }

    /**
     * Rows must match every filter that has choices selected (AND), and within one filter any one
     * selected choice is enough (OR). Filter indexes address both availableFilters and
     * filterSettings, and choice indexes address that filter's choice names. If any input is null
     * or empty, the candidates come back unchanged.
     */
    private List<BaseRowInfo> filterValues(List<BaseRowInfo> candidates, FiltersDocument filterValues, List<FilterSettings> filterSettings) {
        ArrayList<Filter> availableFilters = filterValues.getAvailableFilters();
        ArrayMap<Integer, HashSet<Integer>> selectedFilterChoices = filterValues.getSelectedFilterChoices();

        if (availableFilters != null && !availableFilters.isEmpty() && selectedFilterChoices != null && !selectedFilterChoices.isEmpty() && filterSettings != null && !filterSettings.isEmpty()) {
            // Filtering works on a copy, so removing rows never changes the adapter's full list.
            List<BaseRowInfo> result = new ArrayList<>(candidates);
            for (Integer filterIndex : selectedFilterChoices.keySet()) {

                HashSet<Integer> selectedChoiceIndexes = selectedFilterChoices.get(filterIndex);
                // A filter with no choices selected does not narrow the rows.
                if (selectedChoiceIndexes.isEmpty()) {
                    continue;
                }

                ArrayList<String> choicesName = availableFilters.get(filterIndex).getChoicesName();
                ArrayList<String> selectedChoiceStrings = new ArrayList<>(selectedChoiceIndexes.size());
                for (Integer selectedChoiceIndex : selectedChoiceIndexes) {
                    String selectedChoice = choicesName.get(selectedChoiceIndex);
                    selectedChoiceStrings.add(selectedChoice);
                }

                FilterSettings filterSetting = filterSettings.get(filterIndex);

                Iterator<BaseRowInfo> rowIterator = result.iterator();
                while (rowIterator.hasNext()) {
                    BaseRowInfo currentRow = rowIterator.next();
                    ArrayList<String> freeValuesForRow = filterSetting.getRenderedFilterChoiceValuesForRow(currentRow.rawData);
                    // Keeps only the row's rendered values that are among the selected choice
                    // names; a row with none of them left is removed.
                    freeValuesForRow.retainAll(selectedChoiceStrings);
                    if (freeValuesForRow.isEmpty()) {
                        rowIterator.remove();
                    }
                }
            }
            return result;
        }
        return candidates;
    }

    private String replaceSpecialCharacters(String s) {
        return s.replaceAll("&(?!amp;)", "&amp;");
    }
}
