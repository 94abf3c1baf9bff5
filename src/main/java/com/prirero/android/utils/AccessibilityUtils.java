/*
 * Turns accessibility on or off for the fragment below the newly shown screen and for the fragment
 * tagged "bottom_navigation". Both must be NavFragment instances. Fragments are looked up by tag,
 * using the back stack entry name as the tag and "home" when no entry applies. Failed casts and
 * back-stack index errors are logged rather than thrown.
 */
package com.prirero.android.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.fragments.NavFragment;

import timber.log.Timber;

public class AccessibilityUtils {

    public static void enableAccessibilityOnPreviousFragment(final FragmentManager fragmentManager) {
        try {
            int backstackSize = fragmentManager.getBackStackEntryCount();

            // This method looks at the top back-stack entry. An empty stack maps to the "home"
            // tag.
            String tag = (backstackSize == 0) ? "home" : fragmentManager.getBackStackEntryAt(backstackSize - 1).getName();

            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                ((NavFragment) fragment).enableViewAccessibility();
            }

            fragment = fragmentManager.findFragmentByTag("bottom_navigation");
            if (fragment != null) {
                ((NavFragment) fragment).enableViewAccessibility();
            }
        } catch (ClassCastException e) {
            Timber.e("ClassCastException while enable accessibility on previous fragment", e);
        } catch (IndexOutOfBoundsException e) {
            Timber.e("IndexOutOfBoundsException while enable accessibility on previous fragment", e);
        }
    }

    public static void disableAccessibilityOnPreviousFragment(final FragmentManager fragmentManager) {
        try {
            int backstackSize = fragmentManager.getBackStackEntryCount();
            // This method looks one entry below the top, and a stack of exactly one entry maps to
            // "home". An empty stack gives index -2, which throws and is caught and logged below.
            String tag = (backstackSize == 1) ? "home" : fragmentManager.getBackStackEntryAt(backstackSize - 2).getName();

            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                ((NavFragment) fragment).disableViewAccessibility();
            }

            fragment = fragmentManager.findFragmentByTag("bottom_navigation");
            if (fragment != null) {
                ((NavFragment) fragment).disableViewAccessibility();
            }
        } catch (ClassCastException e) {
            Timber.e("Cast exception while disable accessibility on previous fragment", e);
        } catch (IndexOutOfBoundsException e) {
            Timber.e("IndexOutOfBoundsException while disable accessibility on previous fragment", e);
        }
    }
}
