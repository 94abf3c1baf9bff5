/*
 * Shows an enum navigation document as a vertical, scrollable stack of rows. The document's
 * headers and then its elements are turned into row views through mRowViewsCache and placed in the
 * content layout. The constructor binds the holder and themes the scroll view, the divider and the
 * toolbar. setupViews fills the rows, and reThemeViews rebuilds the rows and themes everything
 * again so new theme directives reach both the rows and their containers.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.fragments.EnumNavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.EnumNavDoc;
import com.prirero.android.utils.ViewsCache;

import java.util.ArrayList;
import java.util.List;

public class EnumFragmentView extends NavFragmentView<EnumNavDoc, EnumNavFragment> {
    protected static final String TAG = "EnumFragmentView";

    protected EnumViewHolder mViewHolder;
    protected final ViewsCache mRowViewsCache = new ViewsCache();

    public EnumFragmentView(EnumNavFragment fragment, EnumNavDoc navDoc, View view) {
        super(fragment, navDoc, view);

        // The holder has to exist before themeViews runs below, because that method themes
        // mViewHolder.content and mViewHolder.scroll.
        mViewHolder = new EnumViewHolder(getView());

        themeViews();
    }

    @Override
    public void setupViews() {
        JsonNode themeNode = getNavThemeDirectives();

        // A raw list, so headers and elements of different types fit in one list; headers go in
        // first and so appear above the elements.
        List toBuild = new ArrayList<>();

        toBuild.addAll(getNavDoc().getHeaders());
        toBuild.addAll(getNavDoc().getElements());

        ArrayList<ViewGroup> rowViews = mRowViewsCache.getViewsForDocs(toBuild, themeNode);
        mViewHolder.content.removeAllViews();
        for (ViewGroup view : rowViews) {
            // A cached row view can still be attached to a parent, and addView throws
            // IllegalStateException for a view that already has one, so it is detached first.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mViewHolder.content.addView(view);
        }
        setupToolBar();
    }

    @Override
    protected void themeViews() {
        super.themeViews();

        JsonNode theme = getNavThemeDirectives();

        Themer.themeEnumViewDivider("list", mViewHolder.content, theme);
        Themer.themeScrollView("view", mViewHolder.scroll, theme);

        themeToolBar();
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        // Rows are rebuilt from the fresh theme directives first, and then the containers and
        // toolbar are themed again.
        setupViews();
        themeViews();
    }

    /**
     * Only detaches the rows from the layout; mRowViewsCache is not touched.
     */
    public void clearAllViews() {
        mViewHolder.content.removeAllViews();
    }

    protected class EnumViewHolder extends NavFragmentViewHolder {
        protected final ScrollView scroll;
        protected final LinearLayout content;

        public EnumViewHolder(View view) {
            super(view);
            scroll = (ScrollView) view.findViewById(R.id.scroller);
            content = (LinearLayout) view.findViewById(R.id.content);
        }
    }

    @Override
    public EnumViewHolder getViewHolder() {
        return mViewHolder;
    }
}
