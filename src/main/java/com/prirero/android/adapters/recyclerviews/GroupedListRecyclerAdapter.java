/*
 * Shows the filtered rows in groups with sticky section headers and fast-scroll titles. After each
 * add or refresh, the rows are regrouped by rendering the nav doc's index template for each row,
 * and the groups are laid out one after another. The sections map then records the first position
 * of each group together with its name. Header ids, header text and section titles all come from a
 * floor lookup in that map, so each position belongs to the last section starting at or before it.
 */
package com.prirero.android.adapters.recyclerviews;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.DecoratedNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

public class GroupedListRecyclerAdapter extends FilterableListRecyclerAdapter<DecoratedNavDoc> implements StickyHeaderAdapter<GroupedListRecyclerAdapter.HeaderHolder>, SectionTitleProvider {

    static class HeaderHolder extends RecyclerView.ViewHolder {

        public TextView header;

        public HeaderHolder(View view) {
            super(view);
            header = (TextView) view.findViewById(R.id.title);
        }
    }

    /**
     * Maps each group's first position to its name. For groups A with 3 rows and B with 2 rows it
     * holds {0: A, 3: B}, so position 4 resolves to B.
     */
    private TreeMap<Integer, String> sections = new TreeMap<>();
    // using a LinkedHashMap so that groups keep their insertion order
    private LinkedHashMap<String, ArrayList<BaseRowInfo>> groups = new LinkedHashMap<>();
    /**
     * Built once from the application's JS activity context and used only to inflate header views.
     */
    private LayoutInflater inflater = LayoutInflater.from(PrireRoApplication.getInstance().getJsActivityContext());

    public GroupedListRecyclerAdapter(DecoratedNavDoc navDoc) {
        super(navDoc);
    }

    /**
     * Rows in one group share the group's first position as their id, which the sticky header
     * decoration uses to decide when a new header starts.
     */
    @Override
    public long getHeaderId(int position) {
        Integer key = sections.floorKey(position);
        return key;
    }

    /**
     * Create a ViewHolder using the layout from fragment_list_nav_group.xml
     */
    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.fragment_list_nav_group, parent, false);
        return new HeaderHolder(view);
    }

    /**
     * Set the text and apply the themeing for the Header's View
     */
    @Override
    public void onBindHeaderViewHolder(HeaderHolder viewholder, int position) {
        String name = getHeaderString(position);
        viewholder.header.setText(name);
        themeHeaderView(viewholder);
    }

    /**
     * Get the header string for a given position using the positions of the section headers
     *
     * @param position The position of the list item to find the header
     */
    private String getHeaderString(int position) {
        // Positions with no section at or before them get an empty title.
        Integer keyIndex = sections.floorKey(position);
        if ((keyIndex != null) && (sections.get(keyIndex) != null)) {
            return sections.get(keyIndex);
        } else {
            return "";
        }
    }

    /**
     * Apply the text and background theming for the Section Header Views
     */
    private void themeHeaderView(HeaderHolder viewholder) {
        // The header's text is themed first; border_color is then removed from the header theme
        // node before the background is themed from the list theme. The node comes from the cached
        // nav theme, so the removal stays for later binds.
        JsonNode listTheme = getNavThemeDirectives().path("list");
        JsonNode headerNodeTheme = listTheme.path("header_view");
        Themer.themeTextView("title", viewholder.header, headerNodeTheme);

        if (headerNodeTheme instanceof ObjectNode) {
            ObjectNode editableHeaderTheme = ((ObjectNode) headerNodeTheme);
            editableHeaderTheme.remove("border_color");
        }

        Themer.themeBackgroundView("header_view", viewholder.itemView, listTheme);
    }

    @Override
    public void addAll(List<BaseRowInfo> rowInfos) {
        // groups is cleared before regrouping; otherwise rows from the last build would be counted
        // again.
        super.addAll(rowInfos);
        groups.clear();
        filteredList = buildGroupHeaders(getVisibleList());
    }

    @Override
    protected void refreshList(List<BaseRowInfo> newList) {
        // The parent fills filteredList first; that list is then replaced by the grouped ordering
        // of newList.
        super.refreshList(newList);
        groups.clear();
        filteredList = buildGroupHeaders(newList);
    }

    private List<BaseRowInfo> buildGroupHeaders(List<BaseRowInfo> newList) {
        ArrayList<BaseRowInfo> headerList = new ArrayList<>();
        // Rows are grouped only when the nav doc's decoration type is not PlainDecoration.
        boolean decorationType = (navDoc.getDecorationType() != NavFragment.DecorationType.PlainDecoration);

        String groupKey = navDoc.getIndexKey();
        // group the rows only when a decoration is set
        if (decorationType) {
            for (BaseRowInfo item : newList) {
                // The group key is the index template rendered with the row's data; groups keep
                // first-seen order, so rows with the same key end up together even if they were
                // not adjacent. The input A1, B1, A2 becomes A1, A2, B1.
                String index = MustacheHelper.execute(groupKey, item.rawData);
                if (groups.containsKey(index)) {
                    groups.get(index).add(item);
                } else {
                    ArrayList<BaseRowInfo> group = new ArrayList<>();
                    group.add(item);
                    groups.put(index, group);
                }
            }

            sections.clear();
            // offset is the position of each group's first row in headerList, so each sections key
            // is the header's position.
            int offset = 0;   // keep track of where we are in the headerList
            for (String key : groups.keySet()) {
                sections.put(offset, key);
                offset += groups.get(key).size();
                headerList.addAll(groups.get(key));
            }
        }

        return headerList;
    }

    @Override
    public String getSectionTitle(int position) {
        return getHeaderString(position);
    }
}
