/*
 * Drives fragment transactions across fullscreen_container, nav_container, nav_container2 and
 * sync_container. addTopFragment picks a container from what is visible and removes the fragment
 * it covers when needed. It then adds the new fragment under a back-stack entry named with its
 * tag, removes any loading fragment and turns off screen-reader access to the home fragment. The
 * clear methods pop the stack back to the start, and the immediate one turns home accessibility on
 * again. Because entries added here are named with the fragment tag, back-stack lookups find
 * fragments by entry name, and breadcrumbs record which screens a clear removes.
 */
package com.prirero.android.helpers;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.activation.landingpage.LandingPageFragment;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.reporting.ReportingUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class FragmentHelper {
    private static final String TAG = FragmentHelper.class.getSimpleName();
    /**
     * Application instance read once at class load, used for the tablet and dual-pane checks.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    public static void clearFragmentsBackStack(FragmentManager manager) {
        clearFragmentsBackStack(manager, "");
    }

    public static void clearFragmentsBackStack(FragmentManager manager, String reason) {
        // The work runs through onActivityVisible, on the fragment manager the callback supplies.
        AppHelper.INSTANCE.onActivityVisible(activity -> {
            StringBuilder sb = new StringBuilder();
            buildGoingTo1stScreenBreadCrumbText(sb, activity, reason);
            ReportingUtils.leaveBreadcrumb(sb.toString());

            // Synchronously pops every entry down to and including id 0. It then resets bottom
            // navigation's own stack and gives the home fragment back to screen readers, since
            // addTopFragment had turned that off.
            activity.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            BottomNavUtils.clearBackstack();
            enableHomeAccessibility(activity);

        });
    }

    public static void clearFragmentsBackStackLazy(FragmentManager manager) {
        StringBuilder sb = new StringBuilder();
        sb.append("Lazy ");
        // The breadcrumb is built before the pop, so it lists the screens about to be removed.
        buildGoingTo1stScreenBreadCrumbText(sb, manager, "");
        ReportingUtils.leaveBreadcrumb(sb.toString());

        // popBackStack only enqueues the pop, so the stack is still intact on return; bottom
        // navigation and home accessibility are not reset here.
        manager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    protected static void buildGoingTo1stScreenBreadCrumbText(StringBuilder sb, FragmentManager manager, String reason) {
        sb.append("Going back to 1st screen. ");
        if (!Strings.isNullOrEmpty(reason)) {
            sb.append("Caused by ");
            sb.append(reason);
            sb.append(". ");
        }
        if (manager.getBackStackEntryCount() == 0) {
            sb.append("No screens was opened, nothing to remove.");
        } else {
            sb.append("Following screens will be removed: ");
            // Entries are listed newest first, each followed by a comma. Example: a stack of home
            // then events with reason logout gives "Going back to 1st screen. Caused by logout.
            // Following screens will be removed: events,home,".
            for (int i = manager.getBackStackEntryCount() - 1; i >= 0; i--) {
                sb.append(manager.getBackStackEntryAt(i).getName());
                sb.append(",");
            }
        }
    }

    public static void addLoadingFragment(LoadingFragment f) {
        AppHelper.INSTANCE.onActivityVisible(activity -> {
            FragmentTransaction ft = activity.beginTransaction();

            int navcontainer;
            // The second nav container is used only on a dual-pane tablet with a non-empty back
            // stack; addTopFragment uses a looser test without the dual-pane check.
            if (activity.getBackStackEntryCount() != 0 && mApp.isTablet() && mApp.isDualPanes()) {
                // second nav container on tablet landscape
                navcontainer = R.id.nav_container2;
            } else {
                navcontainer = R.id.nav_container;
            }

            Fragment fullscreenFragment = activity.findFragmentById(R.id.fullscreen_container);
            boolean hasFullscreen = (fullscreenFragment != null && fullscreenFragment.isVisible());

            // When a fullscreen fragment is showing, the loading fragment is placed over it
            // without its own toolbar.
            if (hasFullscreen) {
                f.setOwnToolbar(false);
                ft.add(R.id.fullscreen_container, f, "loading_fragment");
            } else {
                ft.add(navcontainer, f, "loading_fragment");
            }

            // commitNow applies the add before returning and keeps it off the back stack, so
            // removeLoadingFragmentIfNecessary can find it by tag when the next screen is added.
            ft.commitNow();
        });
    }

    /**
     * Add new fragment to {@value R.id#fullscreen_container} or {@value R.id#nav_container} base on current visible view.
     * ForceFullscreen flag will replace any {@value R.id#nav_container} by a {@value R.id#fullscreen_container} version of the same fragment.
     *
     * @param f                 the fragment to add
     * @param tag               the tag to identify the new fragment
     * @param forceFullscreen   force {@value R.id#fullscreen_container} usage, otherwise check previous fragment
     */
    public static void addTopFragment(Fragment f, String tag, boolean forceFullscreen) {
        AppHelper.INSTANCE.onActivityVisible(activity -> {
            // Pending transactions are run first, so the back-stack count and container lookups
            // below see earlier commits.
            activity.executePendingTransactions();
            int navcontainer;
            if (mApp.isTablet() && activity.getBackStackEntryCount() != 0) {
                // second nav container on tablet landscape
                navcontainer = R.id.nav_container2;
            } else {
                navcontainer = R.id.nav_container;
            }

            Fragment fullscreenFragment = activity.findFragmentById(R.id.fullscreen_container);
            boolean hasFullscreen = (fullscreenFragment != null && fullscreenFragment.isVisible());

            // A visible fullscreen fragment keeps the new one fullscreen too, even without
            // forceFullscreen.
            boolean setFullscreen = forceFullscreen || hasFullscreen;

            // Sync fragment on the login page
            Fragment sync = activity.findFragmentById(R.id.sync_container);
            boolean hasSync = (sync != null && sync.isVisible());

            Fragment previous = null;

            FragmentTransaction ft = activity.beginTransaction();

            try {
                // Hide keyboard if it's on
                if (hasSync) {
                    // The covered fragment is the visible sync fragment, otherwise the visible
                    // fullscreen one, otherwise the one tagged with the top entry's name. If none
                    // exists, the exception jumps to the catch and nothing is removed.
                    previous = sync;
                } else if (hasFullscreen) {
                    previous = fullscreenFragment;
                } else {
                    previous = getPreviousBackStackFragment(activity);
                    if (previous == null) throw new IllegalStateException("No fragment for top back stack entry");
                }
                DeviceHelper.hideKeyboard(previous.getActivity(), previous.getView());

                // previous is removed when it sits in the target nav container, when the new
                // fragment goes fullscreen, or on the sync page. Example: on a tablet with a
                // non-empty stack the target is nav_container2; a previous fragment there is
                // replaced, while one in nav_container stays as the first pane.
                Integer parentId = (previous.getView() != null)
                        ? ((ViewGroup) previous.getView().getParent()).getId()
                        : null;
                boolean detachFromCurrent = parentId != null && navcontainer == parentId;

                // Detach current fragment if we switch between nav to fullscreen
                if (detachFromCurrent || setFullscreen || hasSync) {
                    ft.remove(previous);
                }
            } catch (IllegalStateException e) {
                // No previous fragment in the back stack, nothing to detach
            }

            // The new fragment goes to sync first, then fullscreen, else the nav container. In the
            // first two cases a CoreFragment draws no toolbar of its own, and only the nav case
            // notifies bottom navigation.
            if (hasSync) {
                if (f instanceof CoreFragment) {
                    ((CoreFragment) f).setOwnToolbar(false);
                }
                ft.add(R.id.sync_container, f, tag);
            } else if (setFullscreen) {
                if (f instanceof CoreFragment) {
                    ((CoreFragment) f).setOwnToolbar(false);
                }
                ft.add(R.id.fullscreen_container, f, tag);
            } else {
                ft.add(navcontainer, f, tag);

                if (BottomNavUtils.isNavAvailable()) {
                    BottomNavUtils.onFragmentAdded(activity, f);
                }
            }

            // Naming the entry with the tag is what getPreviousBackStackFragment and
            // getTopFragmentTag rely on.
            ft.addToBackStack(tag);

            // commit is asynchronous; the loading fragment is removed and home hidden from screen
            // readers right after the commit is scheduled.
            ft.commit();
            removeLoadingFragmentIfNecessary(activity);
            disableHomeAccessibility(activity);
        });
    }

    public static void enableHomeAccessibility(FragmentManager manager) {
        // If Home fragment is alive but invisible, set accessibility for screen readers
        NavFragment home = (NavFragment) manager.findFragmentByTag("home");
        if (home != null) {
            home.enableViewAccessibility();
        }
    }

    private static void disableHomeAccessibility(FragmentManager manager) {
        // If Home fragment is alive but invisible, disable accessibility for screen readers
        NavFragment home = (NavFragment) manager.findFragmentByTag("home");
        if (home != null) {
            home.disableViewAccessibility();
        }
    }

    private static void removeLoadingFragmentIfNecessary(FragmentManager manager) {
        // Remove loading fragment if exist as soon as something above
        LoadingFragment loadingFragment = (LoadingFragment) manager.findFragmentByTag("loading_fragment");
        if (null != loadingFragment) {
            loadingFragment.removeSelf();
        }
    }

    private static Fragment getPreviousBackStackFragment(FragmentManager manager) throws IllegalStateException {
        int fragmentCount = manager.getBackStackEntryCount();
        // An empty stack throws, which addTopFragment takes to mean there is nothing to detach; a
        // top entry name that matches no tag returns null.
        if (fragmentCount == 0) throw new IllegalStateException("No nav fragment yet added");

        FragmentManager.BackStackEntry nextFragment = manager.getBackStackEntryAt(fragmentCount - 1);
        return manager.findFragmentByTag(nextFragment.getName());
    }

    public static void addEventListFragment(FragmentManager manager, Map<String, Object> params) {
        addEventListFragmentInner(manager, params, true);
    }

    public static void displayEventListFragment(FragmentManager manager) {
        addEventListFragmentInner(manager, null, false);
    }

    protected static void addEventListFragmentInner(FragmentManager manager, Map<String, Object> params, boolean backstack) {
        EventListFragment elf = new EventListFragment();

        if (params != null) {
            Bundle arguments = new Bundle();
            // The map is copied into a LinkedHashMap, so the bundle gets a Serializable value in
            // the caller's iteration order whatever Map type was passed.
            arguments.putSerializable("params", new LinkedHashMap<>(params));
            elf.setArguments(arguments);
        }

        // The animations are enter, exit, pop enter and pop exit: the list slides up from the
        // bottom when added and back down when popped, while the screen beneath stays still.
        FragmentTransaction transaction = manager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, R.anim.freeze, R.anim.freeze, R.anim.slide_out_bottom)
                .add(R.id.fullscreen_container, elf, "events");

        // displayEventListFragment skips the back stack, so pressing back does not pop the list.
        if (backstack) {
            transaction.addToBackStack("events");
        }

        transaction.commit();
    }

    public static void addLandingFragment(FragmentManager manager) {
        addLandingFragmentInner(manager, true, null);
    }

    public static void displayLoginFragment(FragmentManager manager) {
        addLandingFragmentInner(manager, false, null);
    }

    public static void displayLoginFragmentWithBundle(FragmentManager manager, Bundle bundle) {
        addLandingFragmentInner(manager, false, bundle);
    }

    private static void addLandingFragmentInner(FragmentManager manager, boolean addToBackStack, Bundle bundle) {
        LandingPageFragment lf = new LandingPageFragment();

        // Any fullscreen or sync fragment is removed in the same transaction before the landing
        // page goes into sync_container.
        Fragment fragment = manager.findFragmentById(R.id.fullscreen_container);
        Fragment sync = manager.findFragmentById(R.id.sync_container);

        FragmentTransaction ft = manager.beginTransaction();
        if (bundle != null) lf.setArguments(bundle);
        if (sync != null) ft.remove(sync);
        if (fragment != null) ft.remove(fragment);
        ft.add(R.id.sync_container, lf, "landing_fragment");

        if (addToBackStack) {
            ft.addToBackStack("landing_fragment");
        }

        // commitAllowingStateLoss lets this run even after the activity has saved its state, but
        // the change is lost if that state is later restored.
        ft.commitAllowingStateLoss();

        // Bottom navigation gets -1 pushed on every landing display, with or without a back-stack
        // entry.
        BottomNavUtils.pushToBackstack(-1);
    }

    public static String getTopFragmentTag(FragmentManager manager) {
        // Returns the top entry's name, which for entries added here is the fragment tag, or null
        // when the stack is empty.
        int size = manager.getBackStackEntryCount();
        if (size > 0) {
            return manager.getBackStackEntryAt(size - 1).getName();
        } else {
            return null;
        }
    }
}
