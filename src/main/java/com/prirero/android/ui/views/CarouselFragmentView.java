/*
 * Shows a nav doc's rows as a swipeable carousel. displaySlides renders each row through the nav
 * doc's templates for the five page keys into a Bundle, hands the list to one lazily created
 * FragmentStatePagerAdapter and moves the pager to the requested page. The adapter builds a
 * CarouselPageFragment per position from a copy of that Bundle. Page changes flow back through
 * onPageSelected to the fragment's setPosition, and only the last page gets the tap action.
 */
package com.prirero.android.ui.views;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirero.android.R;
import com.prirero.android.fragments.CarouselNavFragment;
import com.prirero.android.fragments.CarouselPageFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page per source row, each a CarouselPageFragment with the image, title and captions rendered
 * from the nav doc's templates. The current position is reported back to the fragment, and a tap
 * on the last page runs the nav doc's last-page events.
 */
public class CarouselFragmentView extends NavFragmentView<NavDoc, CarouselNavFragment> {

    protected static final String TAG = CarouselFragmentView.class.getSimpleName();

    /**
     * Each key is both the template name looked up in the nav doc and the Bundle key its rendered
     * value is stored under.
     */
    private static final String[] PAGE_KEYS = {"img", "title", "caption_top", "caption_golden", "caption_bottom"};

    private final CarouselViewHolder holder;
    private CarouselPagerAdapter pagerAdapter;

    public CarouselFragmentView(CarouselNavFragment fragment, NavDoc navDoc, View view) {
        super(fragment, navDoc, view);
        holder = new CarouselViewHolder(view);
        // Setup and theming run here, right after the holder is created, since setupViews uses its
        // pager.
        setupViews();
        themeViews();
    }

    @Override
    public CarouselViewHolder getViewHolder() {
        return holder;
    }

    @Override
    public void setupViews() {
        setupToolBar();
        holder.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Reports every page change to the fragment, whether it comes from a swipe or from
                // setCurrentItem.
                navFragment.setPosition(position);
            }
        });
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
    }

    /**
     * Replaces the slides with one page per row and moves to the given position (kept within the
     * pages).
     */
    public void displaySlides(List<Map<String, Object>> data, int position) {
        List<Bundle> pages = new ArrayList<>();
        if (data != null) {
            for (Map<String, Object> row : data) {
                RenderValues values = new RenderValues(row);
                Bundle page = new Bundle();
                for (String key : PAGE_KEYS) {
                    // Every key is rendered for every row, so each Bundle holds all five keys.
                    page.putString(key, MustacheHelper.executeNavRenderMappings(key, getNavDoc(), values));
                }
                pages.add(page);
            }
        }

        // The adapter is created on first use and afterwards only given new pages, so the pager
        // keeps a single adapter.
        if (pagerAdapter == null) {
            pagerAdapter = new CarouselPagerAdapter(getChildFragmentManager());
            pagerAdapter.setPages(pages);
            holder.pager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.setPages(pages);
        }

        if (!pages.isEmpty()) {
            // The position is clamped into range: with 3 pages a requested 5 becomes 2 and -1
            // becomes 0; with no pages the pager is left where it is.
            holder.pager.setCurrentItem(Math.max(0, Math.min(position, pages.size() - 1)), false);
        }
    }

    private class CarouselPagerAdapter extends FragmentStatePagerAdapter {

        private List<Bundle> pages = new ArrayList<>();

        CarouselPagerAdapter(FragmentManager fragmentManager) {
            // With this behaviour only the page on screen is resumed; the neighbours the pager
            // keeps alive go no further than started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        void setPages(List<Bundle> pages) {
            this.pages = pages;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            final CarouselPageFragment page = new CarouselPageFragment();
            // The stored Bundle is copied, so the fragment's arguments stay separate from the page
            // kept for later rebuilds.
            page.setArguments(new Bundle(pages.get(position)));
            page.setDirectives(getNavThemeDirectives());
            // Only the last page gets the tap action, and the observer adds it again on each
            // ON_START of that fragment.
            if (position == pages.size() - 1) {
                // The tap action needs the page's views, which exist once it is created.
                page.getLifecycle().addObserver(new androidx.lifecycle.LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(@NonNull androidx.lifecycle.LifecycleOwner source, @NonNull androidx.lifecycle.Lifecycle.Event event) {
                        if (event == androidx.lifecycle.Lifecycle.Event.ON_START) {
                            page.addOnTapAction(navFragment, getNavDoc());
                        }
                    }
                });
            }
            return page;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages are rebuilt whenever the slides change.
            return POSITION_NONE;
        }
    }

    public static class CarouselViewHolder extends NavFragmentViewHolder {

        public final ViewPager pager;

        protected CarouselViewHolder(View view) {
            super(view);
            pager = (ViewPager) view.findViewById(R.id.pager);
        }
    }
}
