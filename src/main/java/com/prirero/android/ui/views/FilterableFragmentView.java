package com.prirero.android.ui.views;

import android.view.View;

import com.prirero.android.fragments.FilterableNavFragment;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.navdoc.SearchableAndFilterableNavDoc;

/**
 * Nav view whose content can be narrowed down by the choices of a filters document.
 */
public abstract class FilterableFragmentView<ND extends SearchableAndFilterableNavDoc, F extends FilterableNavFragment>
        extends NavFragmentView<ND, F> {

    protected FilterableFragmentView(F navFragment, ND navDoc, View view) {
        super(navFragment, navDoc, view);
    }

    /**
     * Shows only the content that matches the selected choices of the document.
     */
    public abstract void filter(FiltersDocument filtersDocument);
}
