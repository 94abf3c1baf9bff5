/*
 * Keeps a full copy of the session rows and shows a grouped view of them, rebuilt after each
 * filter pass. The constructor copies the rows into allRows and groups them. SessionsFilter
 * narrows allRows by the selected filters and then by search text off the main thread, and
 * publishResults regroups the result, notifies the list and reports to the listener. groups and
 * children are parallel lists, so one group position indexes both.
 */
package com.prirero.android.adapters.listviews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.prirero.android.patched.ArrayMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.FilterSettings;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.navdoc.SessionsNavDoc;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.inflaters.rowinfo.BaseSessionRowInfo;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Expandable list of the sessions of one page. A master session is a group whose children are the
 * track sessions that follow it; every other session is a group without children. The rows can be
 * narrowed by a search text (matched against the nav doc's search template) and by the selected
 * filters; the listener learns when a pass left nothing.
 */
public class SessionsModelAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * May be null; publishResults then regroups without reporting.
     */
    private final FilteringFinishedListener filteringFinishedListener;
    private final Context context;
    private final SessionsNavDoc navDoc;
    /**
     * Never changed after construction, so every pass starts from the full set and an empty search
     * brings all rows back.
     */
    private final List<BaseRowInfo> allRows;
    private final List<BaseSessionRowInfo> groups = new ArrayList<>();
    /**
     * children.get(i) holds the tracks under groups.get(i); it is empty for any group that is not
     * a master followed by tracks.
     */
    private final List<List<BaseSessionRowInfo>> children = new ArrayList<>();
    private final SessionsFilter filter = new SessionsFilter();
    /**
     * Looked up on first use by getNavThemeDirectives and kept.
     */
    private JsonNode navThemeDirectives;

    public SessionsModelAdapter(FilteringFinishedListener listener, Context context, SessionsNavDoc navDoc, List<BaseRowInfo> rows) {
        this.filteringFinishedListener = listener;
        this.context = context;
        this.navDoc = navDoc;
        // A null list becomes empty, leaving no groups.
        this.allRows = rows != null ? new ArrayList<>(rows) : new ArrayList<>();
        buildGroups(allRows);
    }

    /**
     * Non-session rows are dropped. A Track joins the child list of the latest Master while one is
     * open, and any other row starts a new group.
     */
    private void buildGroups(List<BaseRowInfo> rows) {
        // Cleared first because publishResults calls this again with each filtered list.
        groups.clear();
        children.clear();
        List<BaseSessionRowInfo> currentChildren = null;
        for (BaseRowInfo row : rows) {
            if (!(row instanceof BaseSessionRowInfo)) {
                continue;
            }
            BaseSessionRowInfo session = (BaseSessionRowInfo) row;
            SessionsNavFragment.SessionType type = SessionsNavFragment.SessionType.fromString(session.sessionRowType);
            if (type == SessionsNavFragment.SessionType.Track && currentChildren != null) {
                currentChildren.add(session);
                continue;
            }
            groups.add(session);
            List<BaseSessionRowInfo> groupChildren = new ArrayList<>();
            children.add(groupChildren);
            // Only a Master opens a child list, and any other group closes it. E.g. Master, Track,
            // Track, another session, Track gives three groups: Master with 2 children, then that
            // session and the last Track, each with 0.
            currentChildren = type == SessionsNavFragment.SessionType.Master ? groupChildren : null;
        }
    }

    private JsonNode getNavThemeDirectives() {
        if (navThemeDirectives == null) {
            navThemeDirectives = ThemeHelper.getInstance().getEventTheme().getNav(navDoc);
        }
        return navThemeDirectives;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public BaseSessionRowInfo getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public BaseSessionRowInfo getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are plain positions, and a filter pass drops and regroups rows, so a position can name
     * another session afterwards.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group and child rows both go through getRowView, which is never handed convertView.
        return getRowView(getGroup(groupPosition), parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return getRowView(getChild(groupPosition, childPosition), parent);
    }

    /**
     * Each row is drawn by the nav doc's inflater with the render type of its session type, so
     * views are not recycled across types.
     */
    @SuppressWarnings("unchecked")
    private View getRowView(BaseSessionRowInfo row, ViewGroup parent) {
        BaseRowInflater inflater = navDoc.getInflater();
        SessionsNavFragment.SessionType type = SessionsNavFragment.SessionType.fromString(row.sessionRowType);
        // The render type comes from the row's session type, so the inflater builds the view for
        // that type.
        View view = inflater.fetchViewForAdapter(parent, getNavThemeDirectives(), type.rowRenderType);
        BaseRowInflater.BaseRowViewHolder holder = inflater.createViewHolder(view);
        // Directives are set on the shared inflater before setupViews and themeView use it for
        // this row.
        inflater.setThemeDirectives(getNavThemeDirectives());
        inflater.setupViews(holder, row);
        inflater.themeView(holder, row);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public SessionsFilter getFilter() {
        return filter;
    }

    /**
     * Filter of the session rows. The search template, text and selected filters are kept, and
     * {@link #filter(CharSequence)} runs a pass with the given search text.
     */
    public class SessionsFilter extends Filter {

        /**
         * While null, applySearch keeps every row, whatever the search text.
         */
        private String searchTemplate;
        /**
         * setSearchText turns null into empty, so this is never null.
         */
        private String searchText = "";
        /**
         * While null, applyFilters keeps every row.
         */
        private FiltersDocument selectedFilters;

        public void setSearchTemplate(String searchTemplate) {
            this.searchTemplate = searchTemplate;
        }

        public void setSearchText(String searchText) {
            this.searchText = searchText != null ? searchText : "";
        }

        public void setSelectedFilters(FiltersDocument selectedFilters) {
            this.selectedFilters = selectedFilters;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A non-null constraint wins; filter(null) falls back to the stored searchText and
            // reruns the last set search.
            String query = constraint != null ? constraint.toString() : searchText;
            // Filters run before the search so that an empty result can be blamed on one or the
            // other.
            List<BaseRowInfo> filtered = applyFilters(allRows);
            // True only when filters emptied a non-empty list; an empty allRows gives false.
            boolean nothingAfterFilters = filtered.isEmpty() && !allRows.isEmpty();
            List<BaseRowInfo> result = applySearch(filtered, query);

            FilterResults results = new FilterResults();
            // Rows and flag travel in one array that publishResults unpacks in the same order.
            results.values = new Object[]{result, nothingAfterFilters};
            results.count = result.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Object[] values = (Object[]) results.values;
            List<BaseRowInfo> rows = (List<BaseRowInfo>) values[0];
            boolean nothingAfterFilters = (Boolean) values[1];

            // Filter calls publishResults on the main thread, where groups and children are
            // rebuilt and the list is told.
            buildGroups(rows);
            notifyDataSetChanged();

            if (filteringFinishedListener != null) {
                FilteringFinishedListener.FilterResult filterResult;
                // E.g. filters keep 3 rows and the search matches none: the flag is false, so the
                // result is NOTHING_MATCH_SEARCH. Filters keeping 0 of 5 rows give
                // NOTHING_MATCH_FILTERS.
                if (!rows.isEmpty()) {
                    filterResult = FilteringFinishedListener.FilterResult.MATCH;
                } else if (nothingAfterFilters) {
                    filterResult = FilteringFinishedListener.FilterResult.NOTHING_MATCH_FILTERS;
                } else {
                    filterResult = FilteringFinishedListener.FilterResult.NOTHING_MATCH_SEARCH;
                }
                filteringFinishedListener.onFilteringFinished(filterResult);
            }
        }

        private List<BaseRowInfo> applySearch(List<BaseRowInfo> rows, String query) {
            // A blank query or no template keeps every row, returning the same list.
            if (query == null || query.trim().isEmpty() || searchTemplate == null) {
                return rows;
            }
            // Both sides are lower-cased and stripped of all whitespace, so the query "Key Note"
            // matches a rendered "KEY NOTE" as "keynote".
            String term = StringUtils.deleteWhitespace(query.toLowerCase());
            List<BaseRowInfo> result = new ArrayList<>();
            for (BaseRowInfo row : rows) {
                // Each row's raw data is rendered through the template, so only the fields the
                // template names are searched.
                String target = StringUtils.deleteWhitespace(MustacheHelper.execute(searchTemplate, row.rawData).toLowerCase());
                if (target.contains(term)) {
                    result.add(row);
                }
            }
            return result;
        }

        /**
         * A row stays when, for every filter with selected choices, one of its values is among
         * them.
         */
        private List<BaseRowInfo> applyFilters(List<BaseRowInfo> rows) {
            List<FilterSettings> filterSettings = navDoc.getFilterSettings();
            // Without a selection or filter settings every row is kept, as a new list.
            if (selectedFilters == null || filterSettings == null || filterSettings.isEmpty()) {
                return new ArrayList<>(rows);
            }
            ArrayList<com.prirero.android.models.Filter> availableFilters = selectedFilters.getAvailableFilters();
            ArrayMap<Integer, HashSet<Integer>> selected = selectedFilters.getSelectedFilterChoices();
            List<BaseRowInfo> result = new ArrayList<>(rows);
            // A selection without available filters or chosen choices keeps every row too.
            if (availableFilters == null || selected == null) {
                return result;
            }
            // Each selected filter narrows what the earlier ones left.
            for (Integer filterIndex : selected.keySet()) {
                HashSet<Integer> choiceIndexes = selected.get(filterIndex);
                // A filter with no choices picked, or an index past the available filters or
                // settings, is skipped.
                if (choiceIndexes == null || choiceIndexes.isEmpty()
                        || filterIndex >= availableFilters.size() || filterIndex >= filterSettings.size()) {
                    continue;
                }
                // Chosen indexes become choice names, the form the setting renders for each row.
                ArrayList<String> choiceNames = availableFilters.get(filterIndex).getChoicesName();
                List<String> selectedChoices = new ArrayList<>();
                for (Integer choiceIndex : choiceIndexes) {
                    selectedChoices.add(choiceNames.get(choiceIndex));
                }
                FilterSettings setting = filterSettings.get(filterIndex);
                Iterator<BaseRowInfo> iterator = result.iterator();
                while (iterator.hasNext()) {
                    // retainAll trims this row's rendered values to the chosen names. E.g.
                    // ["Talk", "Lab"] with "Lab" chosen leaves ["Lab"] and the row stays, while
                    // ["Talk"] empties and that row is removed.
                    ArrayList<String> values = setting.getRenderedFilterChoiceValuesForRow(iterator.next().rawData);
                    values.retainAll(selectedChoices);
                    if (values.isEmpty()) {
                        iterator.remove();
                    }
                }
            }
            return result;
        }
    }
}
