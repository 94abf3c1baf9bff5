/*
 * Base RecyclerView adapter that holds a nav doc and its rows and leaves view creation, binding
 * and theming to the nav doc's row inflater. Subclasses can change what is shown by overriding
 * getVisibleList, since item count and binding read that list while add, clear and isEmpty work on
 * the full list. The nav theme is looked up on first use and then cached for the adapter's
 * lifetime.
 */
package com.prirero.android.adapters.recyclerviews;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

import java.util.ArrayList;
import java.util.List;

public class ListRecyclerAdapter<ND extends RenderableNavDoc, VH extends BaseRowInflater.BaseRowViewHolder, I extends BaseRowInfo> extends RecyclerView.Adapter<VH> {

    protected ND navDoc;
    protected List<I> list = new ArrayList<>();

    private JsonNode navThemeDirective;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(BaseRowInfo item);
    }

    public ListRecyclerAdapter(ND navDoc) {
        this.navDoc = navDoc;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseRowInflater inflater = navDoc.getInflater();
        // The inflater builds the row view using the nav theme directives and wraps it in its view
        // holder.
        return (VH) inflater.createViewHolder(inflater.fetchViewForAdapter(parent, getNavThemeDirectives()));
    }

    @Override
    public void onBindViewHolder(VH holder, int row) {
        // Reads from the visible list, so positions match what getItemCount reports.
        final I info = getVisibleList().get(row);

        BaseRowInflater inflater = navDoc.getInflater();

        // Directives are set on the shared inflater before each setup and theme call, since the
        // same inflater serves every row.
        inflater.setThemeDirectives(getNavThemeDirectives());
        inflater.setupViews(holder, info);
        inflater.themeView(holder, info);

        // A click handler is set only while a listener is registered.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(view -> itemClickListener.onItemClick(info));
        }
    }

    @Override
    public int getItemCount() {
        return getVisibleList().size();
    }

    protected JsonNode getNavThemeDirectives() {
        // Looked up once from the event theme for this nav doc; later calls return the cached
        // node.
        if (navThemeDirective == null) {
            navThemeDirective = ThemeHelper.getInstance().getEventTheme().getNav(navDoc);
        }
        return navThemeDirective;
    }

    public ND getNavDoc() {
        return navDoc;
    }

    /**
     * Checks the full list, not the visible one, so it is false even when search or filters hide
     * every row.
     */
    public boolean isEmpty() {
        return list.isEmpty();
    }

    public void clear() {
        list.clear();
    }

    public void addAll(List<I> rowInfos) {
        list.addAll(rowInfos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public List<I> getVisibleList() {
        return list;
    }

    public List<I> getInitialValues() {
        return list;
    }
}
