package com.prirero.android.adapters.listviews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

/**
 * ListView adapter of rows drawn by the nav doc's row inflater (the same rendering as
 * ListRecyclerAdapter, for AdapterView users such as dialogs).
 */
public class ModelAdapter extends ArrayAdapter<BaseRowInfo> {

    protected final RenderableNavDoc navDoc;
    private JsonNode navThemeDirectives;

    public ModelAdapter(@NonNull Context context, @NonNull RenderableNavDoc navDoc) {
        super(context, 0);
        this.navDoc = navDoc;
    }

    public RenderableNavDoc getNavDoc() {
        return navDoc;
    }

    protected JsonNode getNavThemeDirectives() {
        // Looked up once and kept for the adapter's lifetime.
        if (navThemeDirectives == null) {
            navThemeDirectives = ThemeHelper.getInstance().getEventTheme().getNav(navDoc);
        }
        return navThemeDirectives;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        BaseRowInflater inflater = navDoc.getInflater();
        BaseRowInflater.BaseRowViewHolder holder;

        // A recycled row keeps its holder in its tag; a new row is inflated and tagged.
        if (convertView != null && convertView.getTag() instanceof BaseRowInflater.BaseRowViewHolder) {
            holder = (BaseRowInflater.BaseRowViewHolder) convertView.getTag();
        } else {
            convertView = inflater.fetchViewForAdapter(parent, getNavThemeDirectives());
            holder = inflater.createViewHolder(convertView);
            convertView.setTag(holder);
        }

        BaseRowInfo info = getItem(position);
        inflater.setThemeDirectives(getNavThemeDirectives());
        inflater.setupViews(holder, info);
        inflater.themeView(holder, info);

        return convertView;
    }
}
