/*
 * Wraps a filters screen that holds an expandable list and a loading spinner, and passes adapters,
 * click listeners and checked-id queries straight to that list. showSpinner and hideSpinner switch
 * between the two so that only one of them is visible at a time.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;

public class FilterFragmentView {
    final FilterViewHolder holder;
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    public FilterFragmentView(ViewGroup parentView) {
        holder = new FilterViewHolder(parentView);
    }

    public View getView() {
        return holder.getView();
    }

    /**
     * Looks up the list and the spinner once in the given layout so the methods below can reach
     * them directly.
     */
    public class FilterViewHolder extends CoreFragmentView.FragmentViewHolder {
        private final ExpandableListView filtersList;
        protected final View loadingSpinner;

        public FilterViewHolder(ViewGroup view) {
            super(view);
            filtersList = (ExpandableListView) view.findViewById(R.id.filters_list);
            loadingSpinner = view.findViewById(R.id.loading_progressBar);
        }
    }

    public void setupVeiws() {

    }

    public void showSpinner() {
        holder.loadingSpinner.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the hidden list takes no layout space while the spinner
        // shows.
        holder.filtersList.setVisibility(View.GONE);
    }

    public void hideSpinner() {
        holder.loadingSpinner.setVisibility(View.GONE);
        holder.filtersList.setVisibility(View.VISIBLE);
    }

    /**
     * The list only reports ids when a choice mode is set and its adapter has stable ids;
     * otherwise the array is empty.
     */
    public long[] getCheckedItemIds() {
        return holder.filtersList.getCheckedItemIds();
    }

    public void setAdapter(ExpandableListAdapter adapter) {
        holder.filtersList.setAdapter(adapter);
    }

    public void setOnChildClickListener(ExpandableListView.OnChildClickListener listener) {
        holder.filtersList.setOnChildClickListener(listener);
    }

    public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener listener) {
        holder.filtersList.setOnGroupClickListener(listener);
    }

    public ExpandableListView getExpandableListView() {
        return holder.filtersList;
    }
}
