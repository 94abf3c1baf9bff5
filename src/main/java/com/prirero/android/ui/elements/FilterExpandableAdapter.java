/*
 * Backs an expandable list of filters: each Filter is a group whose title fills a plain expandable
 * row, and each of its choice names is a child shown as a checkable row. The checked state lives
 * in one map from group position to the set of checked child positions. It is seeded from the
 * caller's selection in the constructor, changed by setClicked and clear, and read both by
 * getChildView when rows are drawn and by callers through getCheckedPositions.
 */
package com.prirero.android.ui.elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.prirero.android.models.Filter;
import com.prirero.android.patched.ArrayMap;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One group per filter, one checkable child per choice. The checked choices are kept by filter
 * index and choice index, in the same form as FiltersDocument's selected choices.
 */
public class FilterExpandableAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    /**
     * Kept as passed, not copied, so group and child counts follow the caller's list; a null list
     * becomes an empty one, giving zero groups.
     */
    private final ArrayList<Filter> filters;
    /**
     * A group may map to an empty set after its last choice is toggled off; isChecked treats that
     * the same as a missing group.
     */
    private final ArrayMap<Integer, HashSet<Integer>> checkedPositions = new ArrayMap<>();

    public FilterExpandableAdapter(Context context, ArrayList<Filter> filters, ArrayMap<Integer, HashSet<Integer>> selectedChoices) {
        this.inflater = LayoutInflater.from(context);
        this.filters = filters != null ? filters : new ArrayList<>();
        if (selectedChoices != null) {
            for (Integer group : selectedChoices.keySet()) {
                HashSet<Integer> choices = selectedChoices.get(group);
                if (group != null && choices != null) {
                    // Each set is copied, so toggling here never changes the caller's sets;
                    // entries with a null key or a null set are dropped.
                    checkedPositions.put(group, new HashSet<>(choices));
                }
            }
        }
    }

    /**
     * Toggles the choice.
     */
    public void setClicked(int groupPosition, int childPosition) {
        HashSet<Integer> choices = checkedPositions.get(groupPosition);
        if (choices == null) {
            choices = new HashSet<>();
            checkedPositions.put(groupPosition, choices);
        }
        // remove returns false when the child was not checked, so one call both unchecks a checked
        // child and checks an unchecked one: toggling child 3 of group 1 twice leaves group 1
        // mapped to an empty set.
        if (!choices.remove(childPosition)) {
            choices.add(childPosition);
        }
        // Redraws the rows so the check marks follow the new state.
        notifyDataSetChanged();
    }

    public boolean isChecked(int groupPosition, int childPosition) {
        HashSet<Integer> choices = checkedPositions.get(groupPosition);
        return choices != null && choices.contains(childPosition);
    }

    /**
     * Unchecks every choice.
     */
    public void clear() {
        checkedPositions.clear();
        notifyDataSetChanged();
    }

    public ArrayMap<Integer, HashSet<Integer>> getCheckedPositions() {
        // The live map is returned, not a copy, so changes made through it show up in isChecked
        // and in the next redraw.
        return checkedPositions;
    }

    @Override
    public int getGroupCount() {
        return filters.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return filters.get(groupPosition).getChoicesName().size();
    }

    @Override
    public Filter getGroup(int groupPosition) {
        return filters.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return filters.get(groupPosition).getChoicesName().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).getTitle());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row is reused, and both its text and its check state are set below, so
        // nothing from the child it showed before remains.
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
        text.setText(getChild(groupPosition, childPosition));
        text.setChecked(isChecked(groupPosition, childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
