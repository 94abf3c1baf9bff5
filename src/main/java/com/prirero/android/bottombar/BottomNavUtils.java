package com.prirero.android.bottombar;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.BottomNavDoc;
import com.prirero.android.models.navdoc.NavDoc;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Static util class to provide helpful methods related to bottom navigation.
 *
 * Should be considered as part of {@link BottomNavigationNavFragment} class.
 */
public class BottomNavUtils {

    public static final int SHOW_HIDE_ANIMATION_DURATION = 250;
    public static final int SHOW_HIDE_ANIMATION_START_DELAY = 50;

    private static final PrireRoApplication app = PrireRoApplication.getInstance();

    /**
     * Process-wide state shared by all callers. A non-null bottomNav with shown false means the
     * fragment is still added but hidden. isCurrentlyVisible requires both to hold.
     */
    private static boolean shown = false;
    private static BottomNavigationNavFragment bottomNav = null;


    /**
     * Indicates whether bottom navigation functionality is enabled for current event.
     * Returns {@code false} if there is no active event, the event has no bottom nav doc,
     * or {@link com.prirero.android.models.navdoc.BottomNavDoc#isEnabled()} is not {@code true}.
     *
     * @return whether bottom navigation is present
     * @see BottomNavUtils#isEnabled()
     */
    public static boolean isNavAvailable() {
        PrireRoEvent activeEvent = app.getActiveEvent();
        if (activeEvent == null) {
            return false;
        }

        BottomNavDoc bottomNavDoc = activeEvent.getBottomNavDoc();
        return bottomNavDoc != null && BooleanUtils.isTrue(bottomNavDoc.isEnabled());
    }

    /**
     * Checks if bottom nav is available and can be displayed.
     *
     * @return whether bottom nav can be displayed
     * @see BottomNavUtils#isNavAvailable()
     */
    public static boolean isEnabled() {
        // In case we are in dualPanel just don't show it
        return isNavAvailable() && !app.isDualPanes();
    }

    /**
     * Handles any necessary operations related to bottom navigation when fragments stack updates.
     * Adds/hides it based on visibility status provided by freshly added fragment.
     *
     * @param fm FragmentManager in order to support adding {@link BottomNavigationNavFragment}
     * @param fragment recently added fragment that survived transitions
     */
    public static void onFragmentAdded(@Nullable FragmentManager fm, @NonNull Fragment fragment) {
        NavFragment navFragment;
        boolean isNavFragment;

        if (fragment instanceof NavFragment) {
            navFragment = (NavFragment) fragment;
            isNavFragment = true;
        } else {
            navFragment = null;
            isNavFragment = false;
        }

        if (isNavFragment) {
            // Every added fragment pushes exactly one entry. Fragments that are not a NavFragment
            // push BOTTOM_NAV_INDEX_ITEM_UNDEFINED, so popBackstack(n) can remove one entry per
            // popped fragment.
            BottomNavigationNavFragment.navBackstack.push(navFragment.getNavDoc().getBottomNavIndex());
        } else {
            BottomNavigationNavFragment.navBackstack.push(BottomNavigationNavFragment.BOTTOM_NAV_INDEX_ITEM_UNDEFINED);
        }

        // The push above runs before this check, so the backstack is kept up to date even when the
        // bar is disabled or dual panes are in use.
        if (isEnabled()) {
            handleVisibility(fm, navFragment);
        }

        // Let the bottom nav select the item matching the top of the backstack
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BottomNavigationNavFragment.NAV_EVENT));
    }

    /**
     * Handle visibility of bottom navigation after fragments stack updated.
     * This method is supposed to be used whenever is seems appropriate to update visibility which
     * is done by adding, showing or hiding bottom nav.
     *
     * @param fm fragmentManager
     */
    public static void onNavigationUpdated(@Nullable FragmentManager fm) {
        if (fm == null) {
            return;
        }

        // An empty fragment back stack means the fragment tagged "home" is in front.
        if (fm.getBackStackEntryCount() == 0) {
            onHomeShown(fm);
            return;
        }

        if (isEnabled()) {
            // The newest entry is at count - 1. Its fragment is found by the entry name, so this
            // relies on the fragment's tag matching the back stack entry name.
            FragmentManager.BackStackEntry resumedBackstackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            Fragment newForeground = fm.findFragmentByTag(resumedBackstackEntry.getName());

            NavFragment newForegroundNavFragment = null;
            if (newForeground instanceof NavFragment) {
                newForegroundNavFragment = ((NavFragment) newForeground);
            }
            handleVisibility(fm, newForegroundNavFragment);
        } else if (isCurrentlyVisible()) {
            hide();
        }
    }

    /**
     * A call will be made when we happen to navigate to {@code home}
     * so that we can update the navigation bar accordingly.
     *
     * @param fm fragment manager
     */
    private static void onHomeShown(FragmentManager fm) {
        if (isEnabled()) {
            // The cast throws if the "home" fragment is not a NavFragment. A missing fragment
            // gives null, which handleVisibility ignores.
            NavFragment newForeground = (NavFragment) fm.findFragmentByTag("home");

            handleVisibility(fm, newForeground);
        }
    }

    /**
     * Removes the nav elements completely with no animation in place.
     *
     * @param fm FragmentManager used to remove the bottom nav fragment
     * @return whether bottom tab was removed
     */
    public static boolean remove(FragmentManager fm) {
        // The broadcast is sent even when there is nothing to remove, so listeners are notified in
        // both cases.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BottomNavigationNavFragment.BOTTOM_NAV_HIDDEN_REMOVED));

        if (bottomNav == null) {
            return false;
        }

        // The commit runs synchronously, so the fragment is gone before the fields below are
        // reset. It is allowed after state has been saved.
        fm.beginTransaction()
                .remove(bottomNav)
                .commitNowAllowingStateLoss();

        bottomNav = null;
        shown = false;

        return true;
    }

    /**
     * Checks if bottom nav is currently visible in UI
     *
     * @return true if visible
     */
    public static boolean isCurrentlyVisible() {
        return bottomNav != null && shown;
    }

    /**
     * @param index number of entries to pop from {@code backStack} of {@link BottomNavigationNavFragment}
     */
    public static void popBackstack(int index) {
        if(index <= 0) {
            return;
        }

        // When the event has no enabled bottom nav, the entries are left in place.
        if (!isNavAvailable()) {
            return;
        }
        
        // Clamp so pop() never runs on an empty stack. For example, index 5 with 3 entries pops 3.
        if(index > BottomNavigationNavFragment.navBackstack.size()) {
            index = BottomNavigationNavFragment.navBackstack.size();
        }
        
        for (int i = 0; i < index; i++) {
            BottomNavigationNavFragment.navBackstack.pop();
        }

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BottomNavigationNavFragment.NAV_EVENT));
    }

    /**
     * Push provided {@code bottomNavIndex } to {@code backstack}
     *
     * @param bottomNavIndex index to push to the backstack
     */
    public static void pushToBackstack(int bottomNavIndex){
        BottomNavigationNavFragment.navBackstack.push(bottomNavIndex);
    }

    /**
     * Clear navigation backstack
     */
    public static void clearBackstack(){
        BottomNavigationNavFragment.navBackstack.clear();
    }

    /**
     * Hides bottom nav
     *
     * @return whether anything changed
     */
    private static boolean hide() {
        if (!isCurrentlyVisible()) {
            return false;
        }

        // Only the flag changes. The fragment stays added, so addOrShow can show it again without
        // a new add.
        shown = false;

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BottomNavigationNavFragment.BOTTOM_NAV_HIDDEN_REMOVED));

        return true;
    }

    /**
     * Adds new or just shows existing bottom nav
     * If bottom navigation is already visible does nothing
     *
     * @param fm FragmentManager used to add bottomNav
     * @return whether anything changed
     */
    private static boolean addOrShow(@Nullable FragmentManager fm) {
        if (fm == null) {
            return false;
        }

        boolean shouldShow = false;
        // The transaction holds an add only when the fragment is new. It is committed only when
        // shouldShow is true, and it is empty when an existing bar is re-shown.
        FragmentTransaction transaction = fm.beginTransaction();

        if (bottomNav == null) {
            bottomNav = new BottomNavigationNavFragment();

            transaction.add(R.id.flBottomNavigation, bottomNav, "bottom_navigation");
            shouldShow = true;
        } else if (!isCurrentlyVisible()) {
            shouldShow = true;
        }

        if (shouldShow) {
            // The flag and broadcast come before an asynchronous commit, so BOTTOM_NAV_SHOWN can
            // arrive before the fragment's view exists.
            shown = true;

            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BottomNavigationNavFragment.BOTTOM_NAV_SHOWN));
            transaction.commitAllowingStateLoss();
        }

        return shouldShow;
    }

    /**
     * Bottom navigation tab will be shown or hidden based on fragment passed into
     * Fullscreen fragments will make bottom nav tab to hide
     *
     * @param fm Pass this in case bottom tab will need to be added (not just shown)
     * @param fragment Fragment whose nav doc decides whether bottom tab is visible
     */
    private static void handleVisibility(@Nullable FragmentManager fm, NavFragment fragment) {
        if (fragment == null) {
            return;
        }

        boolean currentlyVisible = BottomNavUtils.isCurrentlyVisible();
        NavDoc navDoc = fragment.getNavDoc();

        // Fullscreen hides the bar and non-fullscreen shows it. The other two combinations already
        // match, so nothing changes.
        if (navDoc.isFullscreen() && currentlyVisible) {
            BottomNavUtils.hide();
        } else if (!navDoc.isFullscreen() && !currentlyVisible) {
            BottomNavUtils.addOrShow(fm);
        }
    }
}
