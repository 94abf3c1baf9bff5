/*
 * Builds, fills and colours the bottom tab bar for its BottomNavigationNavFragment. The fragment
 * hands over the parsed item list, and each item's icon is loaded asynchronously at a
 * density-scaled size. Only when every load has finished, whether it succeeded, failed or was
 * cancelled, are all items added in list order, their badges started and the tab listener
 * attached. Colours come from the "navigation_tab_bar" theme directives. As each item's badge
 * listener, it also writes reloaded badge counts into the bar.
 */
package com.prirero.android.bottombar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.navdoc.BottomNavDoc;
import com.prirero.android.ui.views.NavFragmentView;

import java.util.List;

/**
 * Controller for {@link BottomNavigationNavFragment}
 */
public class BottomNavigationFragmentView extends NavFragmentView<BottomNavDoc, BottomNavigationNavFragment>
        implements BottomNavigationNavFragment.BottomNavItem.OnBottomNavigationItemReload {


    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final ThemeHelper mThemeHelper = ThemeHelper.getInstance();
    protected static final String TAG = BottomNavigationFragmentView.class.getSimpleName();
    /**
     * Base icon edge length, scaled to pixels in onNavItemsLoaded by densityDpi divided by the
     * medium density.
     */
    private static final int ICON_SIZE = 24;


    /**
     * Holds the same list object passed to onNavItemsLoaded, not a copy, so later changes the
     * fragment makes to that list are seen here.
     */
    private List<BottomNavigationNavFragment.BottomNavItem> items;
    /**
     * Supplied by the fragment and attached to the bar only in displayItems, once all items have
     * been added.
     */
    private AHBottomNavigation.OnTabSelectedListener onTabSelectedListener;
    protected BottomNavigationViewHolder holder;


    public BottomNavigationFragmentView(BottomNavigationNavFragment fragment, BottomNavDoc navDoc, View view, AHBottomNavigation.OnTabSelectedListener onTabSelectedListener) {
        super(fragment, navDoc, view);

        this.onTabSelectedListener = onTabSelectedListener;

        // The holder must exist before themeViews runs, because every colour setter writes into
        // the holder's views.
        holder = new BottomNavigationViewHolder(getView());
        themeViews();
    }


    /**
     * Initializes the {@link com.aurelhubert.ahbottomnavigation.AHBottomNavigation} when a res of the items is obtained.
     * Due do the {@link BottomNavigationNavFragment.BottomNavItem#getImgUrl()} being a url, loading of images is required before proper {@code AHBottomNavigationItem}
     * could be created.
     *
     * @param navItems the list of retrieved items
     * @param onItemsDisplayed called once all items are added to the navigation view
     */
    public void onNavItemsLoaded(List<BottomNavigationNavFragment.BottomNavItem> navItems, @NonNull BottomNavigationNavFragment.OnBottomNavItemsDisplayed onItemsDisplayed) {
        items = navItems;
        // Clears the previous tabs so a reload replaces the items instead of appending a second
        // set.
        holder.bottomNavigationView.removeAllItems();
        // A one-element array, so the anonymous listeners below can increment a shared count from
        // inside their callbacks.
        final int[] counter = {0};

        ImageLoader imageLoader = ImageLoader.getInstance();

        float density = PrireRoApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
        float mdpiDensity = DisplayMetrics.DENSITY_MEDIUM;
        float densityScaleFactor = density / mdpiDensity;
        // Example: densityDpi 480 / 160 gives a factor of 3.0, so the icon size is round(24 * 3.0)
        // = 72 pixels.
        final int iconSize = Math.round(ICON_SIZE * densityScaleFactor);

        // With no items no load ever completes, so the count could never be reached; displaying at
        // once still fires the callback.
        if (items.isEmpty()) {
            displayItems(onItemsDisplayed);
            return;
        }

        // Due to items created asynchronously there is no ability to display items immediately as we want them ordered
        for (final BottomNavigationNavFragment.BottomNavItem navItem : items) {
            // NonViewAware lets the loader decode to the requested size without a target view;
            // each outcome ends in storeItem.
            imageLoader.displayImage(navItem.getImgUrl(), new NonViewAware(new ImageSize(iconSize, iconSize), ViewScaleType.FIT_INSIDE), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Nothing
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    storeItem(new ColorDrawable(Color.TRANSPARENT));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    storeItem(new BitmapDrawable(loadedImage));
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    storeItem(new ColorDrawable(Color.TRANSPARENT));
                }

                private void storeItem(Drawable icon) {
                    navItem.setItem(new AHBottomNavigationItem(navItem.getTitle(), icon));
                    // Every finished load counts toward the total. A failed or cancelled load
                    // stores the item with an empty icon, so the tab is still shown.
                    if (items.size() == ++counter[0]) {
                        // The pre-increment makes only the last completion match. With 3 items,
                        // completions raise the count to 1, 2, then 3, so display happens once,
                        // whatever order the loads finish in.
                        displayItems(onItemsDisplayed);
                    }
                }
            });
        }
    }

    /**
     * Adds tabs in list order, not completion order, and skips null entries; initBadge registers
     * this view as each item's badge listener.
     */
    private void displayItems(@NonNull BottomNavigationNavFragment.OnBottomNavItemsDisplayed onItemsDisplayed) {
        for (BottomNavigationNavFragment.BottomNavItem navItem : items) {
            if (navItem == null) {
                continue;
            }

            holder.bottomNavigationView.addItem(navItem.getItem());
            navItem.initBadge(this);
        }

        holder.bottomNavigationView.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // The tab listener is attached only after the items exist, so no selection callback refers
        // to a tab that has not been added.
        holder.bottomNavigationView.setOnTabSelectedListener(onTabSelectedListener);

        onItemsDisplayed.onItemsDisplayed();
    }

    @Override
    public void themeViews() {
        super.themeViews();
        // Jackson's path returns a missing node rather than null when the key is absent, and has()
        // is false on it, so any colour that is not given is left unchanged.
        JsonNode directives = getNavThemeDirectives().path("navigation_tab_bar");

        if (directives == null) {
            return;
        }

        ThemeHelper themeHelper = ThemeHelper.getInstance();
        if (directives.has("background_color")) {
            // The same colour is applied both to the root view and as the bar's default
            // background.
            holder.view.setBackgroundColor(themeHelper.parseColor(directives.path("background_color").asText()));
            holder.bottomNavigationView.setDefaultBackgroundColor(themeHelper.parseColor(directives.path("background_color").asText()));
        }

        if (directives.has("badge_background")) {
            holder.bottomNavigationView.setNotificationBackgroundColor(themeHelper.parseColor(directives.path("badge_background").asText()));
        }

        if (directives.has("badge_text")) {
            holder.bottomNavigationView.setNotificationTextColor(themeHelper.parseColor(directives.path("badge_text").asText()));
        }

        if (directives.has("item_inactive")) {
            holder.bottomNavigationView.setInactiveColor(themeHelper.parseColor(directives.path("item_inactive").asText()));
        }

        if (directives.has("item_active")) {
            holder.bottomNavigationView.setAccentColor(themeHelper.parseColor(directives.path("item_active").asText()));
        }
    }


    @Override
    public void reThemeViews() {
        super.reThemeViews();
        // setupViews is empty in this class, so a re-theme here just reapplies the directive
        // colours after the parent's re-theme.
        setupViews();
        themeViews();
    }

    @Override
    public BottomNavigationViewHolder getViewHolder() {
        return holder;
    }

    @Override
    public void reloadBadge(int navItemPosition, int badge, boolean displayZeroBadge) {
        // Example: badge 5 shows "5"; badge 0 shows "0" only when displayZeroBadge is true,
        // otherwise "" is set for that tab; a negative badge with the flag false also gives "".
        holder.bottomNavigationView.setNotification(badge > 0 || displayZeroBadge ? String.valueOf(badge) : "", navItemPosition);
    }

    @Override
    public void setupViews() {}

    /**
     * Holds the bottom navigation view and the container used to show a SnackBar above it.
     *
     * @see NavFragmentView#getView()
     */
    public class BottomNavigationViewHolder extends NavFragmentViewHolder {
        /**
         * Used by the fragment as the parent for its snackbar, so the message appears above the
         * tabs.
         */
        public final CoordinatorLayout snackbarContainer;
        public final AHBottomNavigation bottomNavigationView;


        public BottomNavigationViewHolder(View view) {
            super(view);

            bottomNavigationView = (AHBottomNavigation) view.findViewById(R.id.bottom_navigation);
            // Both views are looked up once in fragment_bottom_nav and are kept for the holder's
            // lifetime.
            snackbarContainer = (CoordinatorLayout) view.findViewById(R.id.snackbarContainer);
        }
    }
}
