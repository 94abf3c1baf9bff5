/*
 * Shows a navigation document's data as a carousel of slides through a CarouselFragmentView. The
 * rows are loaded once from the document's source loader and cached in mData. The current pager
 * position is kept in mPagerPosition, saved with the instance state, and passed to the view each
 * time slides are displayed.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.CarouselFragmentView;

import java.util.List;
import java.util.Map;

public class CarouselNavFragment extends NavFragment<NavDoc, CarouselFragmentView> {

    protected CarouselFragmentView mView;

    protected int mPagerPosition;

    protected List<Map<String, Object>> mData;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under "pager_position" so that onCreate can restore it when the fragment is
        // recreated.
        outState.putInt("pager_position", mPagerPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            mPagerPosition = savedInstanceState.getInt("pager_position");
    }

    @Override
    public void onStart() {
        super.onStart();
        getView().setTag("with_pager");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateFragmentView(inflater, container, R.layout.fragment_carousel_nav);
        mView = new CarouselFragmentView(this, getNavDoc(), v);
        // Only the first load shows a progress bar and is tracked for analytics; a recreated view
        // reuses mData directly.
        if (mData == null) {
            mView.showProgressBar();
            trackDsLoadStart();
            SourceConsumer sourceConsumer = data -> {
                trackDsLoadFinished();
                displaySlides(data);
                mView.hideProgressBar();
            };
            getNavDoc().getSourceLoader().loadSource(sourceConsumer);
        } else {
            displaySlides(mData);
        }
        return mView.getView();
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();
        analyticsNavEvent.setDs(getNavDoc().getDataSource());
    }

    @Override
    protected void onReloadTriggered() {
        // A reload shows no progress bar and is not tracked; the new data replaces mData and is
        // shown at the stored position.
        getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> data) {
                displaySlides(data);
            }
        });
    }

    protected void displaySlides(List<Map<String, Object>> data) {
        mData = data;
        mView.displaySlides(mData, mPagerPosition);
    }

    /**
     * Only records the position; it takes effect on the next displaySlides call and is saved with
     * the instance state.
     */
    public void setPosition(int position) {
        mPagerPosition = position;
    }
}
