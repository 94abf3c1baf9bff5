package com.prirero.android.adapters.recyclerviews;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.RowInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base recycler view adapter, makes it easier to create and use adapters
 *
 */
public abstract class RecyclerModelAdapter<ND extends RenderableNavDoc, VH extends RecyclerModelAdapter.ViewHolder, I extends RowInfo>
        extends RecyclerView.Adapter<VH> {

    /**
     * Never reassigned; setList copies into it, so later changes to the caller's list do not reach
     * the adapter.
     */
    protected List<I> list = new ArrayList<>();

    /**
     * Null when the no-argument constructor is used; the theming methods below read it, so such
     * adapters must not call them.
     */
    protected ND navDoc;

    public static String IMG = "img";

    public RecyclerModelAdapter() {}

    public RecyclerModelAdapter(ND navDoc) {
        this.navDoc = navDoc;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Replaces item at given position, updates item and previous item
     * @param item new item
     * @param position position of the item
     */
    public void replaceItem(I item, int position) {
        list.set(position, item);
        notifyItemChanged(position);
        // The row above is rebound too; at position 0 there is none.
        notifyPreviousItemChanged(position);
    }

    public void addItem(int position, I item) {
        list.add(position, item);
        notifyItemInserted(position);
        // Rebinds the row that now sits directly above the inserted one.
        notifyPreviousItemChanged(position);
    }


    /**
     * Updates the item before the given position, if any.
     * @param position position of current item
     */
    public void notifyPreviousItemChanged(int position) {
        if (position - 1 >= 0) {
            notifyItemChanged(position - 1);
        }
    }

    public I getItem(int position) {
        return list.get(position);
    }


    /**
     * Replaces all rows with a copy of the given list and redraws everything; a null list throws
     * from addAll.
     */
    public void setList(List<I> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Get navThemeDirectives
     * @return Directives
     */
    protected JsonNode getNavThemeDirectives() {
        return ThemeHelper.getInstance().getEventTheme().getNav(this.navDoc);
    }

    /**
     * Get RowThemeDirective and calculate directive override
     * @return JsonNodeDirectives
     */
    protected JsonNode getRowDirectives() {
        // Resolved on every call from the nav directives and the doc's row override; nothing is
        // cached.
        return ThemeHelper.getInstance().getEventTheme().getRow(this.navDoc.getRowRenderType(), getNavThemeDirectives(), this.navDoc.getRowThemeOverride());
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Returns -1 when the list is empty.
     */
    public int getLastPosition() {
        return getItemCount() - 1;
    }

    /**
     * View Themer
     * @param holder ViewHolder
     * @param rowItem RowItem
     */
    public void themeView(VH holder, I rowItem) {
        JsonNode rowDirectives = getRowDirectives();
        Themer.themeBackgroundView(holder.itemView, rowDirectives);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public abstract VH onCreateViewHolder(final ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(final VH viewHolder, int position);
}
