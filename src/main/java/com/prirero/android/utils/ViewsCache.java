/*
 * Keeps one inflated row view per nav-doc so that repeated renders reuse views. getViewsForDocs
 * asks getViewForNavDoc for each doc, which either rebinds the cached view to new data or inflates
 * and caches a new one, and marks the doc as used. After the pass, removeUnusedCache keeps only
 * the docs used in that pass. Callers must pass the full set of rows each time, because any doc
 * left out is evicted.
 */
package com.prirero.android.utils;

import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.models.navdoc.RowNavDoc;
import com.prirero.android.ui.inflaters.BaseRowInflater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class ViewsCache {
    protected static final String TAG = ViewsCache.class.getSimpleName();

    protected final Map<NavDoc, ViewGroup> mViewCache = new HashMap<>();
    protected final Set<NavDoc> mLastUsedDocs = new HashSet<>();

    protected ViewGroup getViewForNavDoc(RowNavDoc navDoc, JsonNode fetchedData) {
        ViewGroup view;
        BaseRowInflater rowInflater = BaseRowInflater.getInflater(navDoc);

        if (rowInflater == null) {
            // No inflater for this nav-doc
            return null;
        }

        if (mViewCache.containsKey(navDoc) && !Strings.isNullOrEmpty(navDoc.getDataSource().getShow())) {
            mViewCache.remove(navDoc); // rows with a "show" data source are always inflated again
        }

        // A cached view is detached from its current parent before it is returned, because Android
        // allows a view only one parent.
        if (mViewCache.containsKey(navDoc)) {
            view = mViewCache.get(navDoc); // Will never be null bcos of containsKey check
            // Remove it from parent if there is any, eg navDoc is in multiple sections
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }

            rowInflater.fetchCachedView(view, fetchedData);
        } else {
            view = rowInflater.fetchView(fetchedData);
            mViewCache.put(navDoc, view);
        }

        mLastUsedDocs.add(navDoc);

        return view;
    }

    protected void removeUnusedCache() {
        // Evicts every doc not requested since the last prune, then resets the used set for the
        // next pass.
        mViewCache.keySet().retainAll(mLastUsedDocs);
        mLastUsedDocs.clear();
    }

    public ArrayList<ViewGroup> getViewsForDocs(Collection<? extends RowNavDoc> navDocs, JsonNode fetchedData) {
        ArrayList<ViewGroup> convertedDocs = new ArrayList<>(navDocs.size());
        for (RowNavDoc navDoc : navDocs) {
            // A row that throws is logged and skipped. If it threw before being marked used, its
            // cached view is evicted at the prune.
            try {
                ViewGroup view = getViewForNavDoc(navDoc, fetchedData);
                if (view == null) {
                    // Unsupported nav-doc, skip it
                    continue;
                }
                convertedDocs.add(view);

            } catch (Exception ex) {
                Timber.e(ex, "Unable to load row's view data or inflate it, navDoc: " + navDoc);
            }
        }

        removeUnusedCache();

        return convertedDocs;
    }

    public void clear() {
        mViewCache.clear();
    }

}
