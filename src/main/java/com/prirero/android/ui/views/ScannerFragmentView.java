/*
 * Shows or hides a ViewPager and its TabLayout, which the view holder links to each other when it
 * is built. showPager sets the adapter and, given a callback, reports the current page each time
 * scrolling comes to rest; setupViews does nothing.
 */
package com.prirero.android.ui.views;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prirero.android.R;
import com.prirero.android.fragments.ScannerNavFragment;
import com.prirero.android.models.navdoc.ScannerNavDoc;

public class ScannerFragmentView extends NavFragmentView<ScannerNavDoc, ScannerNavFragment> {
    protected ScannerViewHolder viewHolder;

  /*
   * Constructor
   */

    public ScannerFragmentView(ScannerNavFragment fragment, ScannerNavDoc doc, View view) {
        super(fragment, doc, view);
        viewHolder = new ScannerViewHolder(view);
    }

    @Override
    public ScannerViewHolder getViewHolder() {
        return viewHolder;
    }

    @Override
    public void setupViews() {
    }

  /*
   * Public Methods
   */

    public void showPager(PagerAdapter adapter, ScannerPagerCallbacks listener) {
        // The pager and tabs are made visible before the adapter is set, and each call sets a new
        // adapter.
        viewHolder.viewPager.setVisibility(View.VISIBLE);
        viewHolder.tabLayout.setVisibility(View.VISIBLE);
        viewHolder.viewPager.setAdapter(adapter);

        // A null listener just shows the pager with no page callback.
        if (listener != null) {
            viewHolder.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Fires only when scrolling goes idle, reporting the pager's current item
                    // rather than the position passed to onPageSelected.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        listener.onPageSettled(viewHolder.viewPager.getCurrentItem());
                    }
                }

                @Override
                public void onPageSelected(int position) {
                }
            });
        }
    }

    public void hidePager() {
        viewHolder.tabLayout.setVisibility(View.GONE);
        viewHolder.viewPager.setVisibility(View.GONE);
    }

    /*
   * Callback
   */

    public interface ScannerPagerCallbacks {
        /**
         * Receives the index of the page the pager has settled on.
         */
        void onPageSettled(int position);
    }

    /*
   * ViewHolder
   */

    public class ScannerViewHolder extends NavFragmentViewHolder {
        private final TabLayout tabLayout;
        private final ViewPager viewPager;

        public ScannerViewHolder(View v) {
            super(v);
            tabLayout = v.findViewById(R.id.tabs);
            viewPager = v.findViewById(R.id.pager);
            // Linked at construction, so the tabs follow whatever adapter showPager sets later.
            tabLayout.setupWithViewPager(viewPager);
        }
    }
}
