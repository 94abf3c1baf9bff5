/*
 * Hosts the bottom tab bar. Creating the view builds a BottomNavigationFragmentView with a tab
 * listener, then loads item JSON through the nav doc's source loader, turns each entry into a
 * BottomNavItem whose position is its index, and hands the list to the view. The static
 * navBackstack of tab indices, which BottomNavUtils pushes and pops, decides which tab is
 * highlighted: each NAV_EVENT broadcast makes the receiver select the index on top of it. Tapping
 * a tab runs its actions, each tagged with the tab's position. Badge receivers are registered when
 * items are displayed and unregistered on reload and on destroy.
 */
package com.prirero.android.bottombar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.SimpleAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.DelayedAppReloadReceiver;
import com.prirero.android.bottombar.data.Badge;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.models.navdoc.BottomNavDoc;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.ReloadTriggers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class BottomNavigationNavFragment extends NavFragment<BottomNavDoc, BottomNavigationFragmentView> {

    public static final String BOTTOM_NAV_SHOWN = "BottomNavigationNavFragment#shown";
    public static final String BOTTOM_NAV_HIDDEN_REMOVED = "BottomNavigationNavFragment#hiddenOrRemoved";
    public static final String NAV_EVENT = "BottomNavigationNavFragment#navEvent";
    public static final String TAPPED_ON_ALREADY_ACTIVE_ITEM = "BottomNavigationNavFragment#TappedOnAlreadyActiveItem";
    /**
     * Parameter name added to a tapped tab's non-runscript actions, carrying that tab's position
     * as a string.
     */
    public static final String BOTTOM_NAV_ITEM_INDEX = "_parent_nav_id";
    /**
     * Pushed for screens that belong to no tab; passed to setCurrentItem as is when it is on top
     * of the stack.
     */
    public static final int BOTTOM_NAV_INDEX_ITEM_UNDEFINED = -1;

    /**
     * Static, so one stack is shared by every instance and outlives any single fragment; its top
     * is the tab to highlight.
     */
    public static Stack<Integer> navBackstack = new Stack<>();

    private List<BottomNavItem> navItems = new ArrayList<>();
    private Snackbar snackbar;
    /**
     * Every nav event also dismisses the current snackbar before re-selecting.
     */
    private BroadcastReceiver navEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismiss snackbar
            dismissSnackbar();

            // Handle navigation
            if (navBackstack.size() == 0) {
                // An empty stack means the home screen, so the first tab is selected.
                view.getViewHolder().bottomNavigationView.setCurrentItem(0, false);
                return;
            }
            // peek returns an Integer and the constant is an int, so the value is unboxed and
            // compared by value.
            if(navBackstack.peek() == BOTTOM_NAV_INDEX_ITEM_UNDEFINED){
                view.getViewHolder().bottomNavigationView.setCurrentItem(BOTTOM_NAV_INDEX_ITEM_UNDEFINED, false);
            }else{
                view.getViewHolder().bottomNavigationView.setCurrentItem(navBackstack.peek(), false);
            }

        }
    };

    /**
     * The nav doc is only set when an event is active; it is stored both on the fragment and in
     * its arguments.
     */
    public BottomNavigationNavFragment() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        if(app.getActiveEvent() != null){
            BottomNavDoc navDoc = app.getActiveEvent().getBottomNavDoc();
            setNavDoc(navDoc);
            setArgumentsNavDoc(navDoc);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setOwnToolbar(false); // creating custom layout requires to don't use parent's views

        View layout = inflater.inflate(R.layout.fragment_bottom_nav, container, false);
        // Tab taps: tapping the tab already selected only broadcasts
        // TAPPED_ON_ALREADY_ACTIVE_ITEM, while other taps look up the item and run its actions.
        view = new BottomNavigationFragmentView(this, getNavDoc(), layout, new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                if(wasSelected){
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(TAPPED_ON_ALREADY_ACTIVE_ITEM));
                }
                if (navItems == null || navItems.isEmpty() || wasSelected) {
                    return false;
                }

                BottomNavItem navItem = null;
                // Matches on the stored position rather than the list index; if no item has that
                // position the tap is ignored.
                for (BottomNavItem checkItem : navItems) {
                    if (checkItem.getPosition() == position) {
                        navItem = checkItem;
                        break;
                    }
                }

                if (navItem == null) {
                    return false;
                }

                // A "runscript" method (case-insensitive) gets the key "_nav_id", any other method
                // gets BOTTOM_NAV_ITEM_INDEX. For the tab at position 2 the value is the string
                // "2".
                for (Map<String, Object> action : navItem.getActions()) {
                    // add nav id parameter so the opened action knows which tab it came from
                    Pair<String, Object> bottomTabClickedNavId = new Pair<>(
                            "runscript".equalsIgnoreCase((String) action.get("method")) ? "_nav_id" : BOTTOM_NAV_ITEM_INDEX,
                            String.valueOf(navItem.getPosition())
                    );
                    PrireRoFunction.addParam(action, bottomTabClickedNavId);

                    // The shallow copy is taken after addParam, so the copy passed to runEvent is
                    // a separate map that still holds the added parameter.
                    HashMap<String, Object> actionCopy = new HashMap<>(action);
                    NavEventsUtils.runEvent(actionCopy);
                }

                dismissSnackbar();

                return false;
            }
        });
        loadData();
        // Registered on each view creation and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(navEventReceiver, new IntentFilter(NAV_EVENT));

        return view.getView();
    }

    private void loadData() {
        // Runs again on every reload, so the old items' badge receivers are unregistered before
        // the list is cleared. Positions restart at 0, so three entries get 0, 1 and 2.
        getNavDoc().getSourceLoader().loadSource(navItemsJson -> {
            unregisterItems();
            navItems.clear();
            int position = 0;
            for (Object item : navItemsJson) {
                // Mapped by the @JsonProperty names of BottomNavItem; the @JsonIgnore fields keep
                // their defaults.
                BottomNavItem navItem = ObjectMapperFactory.getObjectMapper().convertValue(item, BottomNavItem.class);
                navItem.setPosition(position);
                navItems.add(navItem);
                position++;
            }

            // After onDestroy the view is null, so a late load still rebuilds the list but
            // displays nothing.
            if (view == null) {
                return;
            }
            view.onNavItemsLoaded(navItems, () -> {
                            // Once the tabs exist, the top of the stack is re-selected; with an
                            // empty stack the bar keeps its default selection.
                            if(!navBackstack.isEmpty() && view != null){
                                view.getViewHolder().bottomNavigationView.setCurrentItem(navBackstack.peek(), false);
                            }
                        }
            );
        });

        // Runs right after the load request, without waiting for the loader's callback.
        view.themeViews();
    }


    @Override
    protected void onReloadTriggered() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Badge receivers and the nav receiver are removed before the view is nulled, and the view
        // is nulled so pending callbacks skip UI work.
        unregisterItems();
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(navEventReceiver);
        view = null;
    }

    private void unregisterItems() {
        for (BottomNavItem navItem : navItems) {
            navItem.unregisterItemReload();
        }
    }

    @Override
    public void setNavMenu() {
        // No menu for the bottom navigation
    }

    @NonNull
    @Override
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        // Both callbacks forward to this fragment, and both only reload while a view exists.
        return new DelayedAppReloadReceiver() {
            @Override
            protected void onDocumentChanged(List<HashMap<String, Object>> items) {
                BottomNavigationNavFragment.this.onDocumentChanged(items);
            }

            @Override
            protected void onNotify() {
                BottomNavigationNavFragment.this.onNotify();
            }
        };
    }

    /**
     * The changed items passed in are not used; the whole item list is loaded again.
     */
    protected void onDocumentChanged(List<HashMap<String, Object>> items) {
        if (view != null) {
            loadData();
        }
    }

    protected void onNotify() {
        if (view != null) {
            loadData();
        }
    }

    @Override
    public void setTitle() {
        // Only in dual-pane mode is the title cleared to an empty string; otherwise nothing is
        // set.
        if (mApp.isDualPanes()) {
            super.setTitle("");
        }
    }

    @Override
    protected ReloadTriggers getReloadTriggers() {
        ReloadTriggers triggers = super.getReloadTriggers();
        if (getNavDoc() == null) {
            return triggers;
        }

        // Adding the nav doc's id makes changes to that document trigger this fragment's reload;
        // with no nav doc the inherited triggers are returned unchanged.
        triggers.addDocId(getNavDoc().getId());

        return triggers;
    }

    /**
     * Display Snackbar above the bottom navigation tab
     *
     * @param text     message to show
     * @param duration snackbar duration
     * @param callback optional callback added to the snackbar
     */
    public void displaySnackbar(String text, int duration, BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        // Needs a live view for the snackbar container; the field keeps only the newest snackbar,
        // which is the one dismissSnackbar can close.
        snackbar = Snackbar
                .make(view.getViewHolder().snackbarContainer, text, duration);
        if (callback != null) {
            snackbar.addCallback(callback);
        }

        snackbar.show();
    }

    private void dismissSnackbar() {
        // Checking isShownOrQueued avoids dismissing a snackbar that has already closed.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }
    }

    /**
     * Contains all shared fields for bottom nav items
     */
    public static class BottomNavItem implements Serializable {
        private static final long serialVersionUID = 8035436846343222708L;

        @JsonProperty("_id")
        private String id;

        @JsonProperty("title")
        private String title;

        @JsonProperty("img")
        private String imgUrl;

        /**
         * Each map is one action; the tab listener adds a tab parameter to it and runs a copy of
         * it.
         */
        @JsonProperty("actions")
        private List<Map<String, Object>> actions;

        @JsonIgnore
        private AHBottomNavigationItem item;

        @JsonIgnore
        private int position;

        @JsonProperty("badge")
        private JsonNode badgeNode;

        @JsonIgnore
        private DataSource ds;

        @JsonIgnore
        private OnBottomNavigationItemReload listener;

        @JsonIgnore
        private SourceLoader sourceLoader;

        public interface OnBottomNavigationItemReload {
            /**
             * Callback to reload bottom nav item badge
             *
             * @param navItemPosition position of {@link BottomNavigationNavFragment.BottomNavItem} item in list of all items for this bottom navigation
             * @param badge           to display
             * @param displayZeroBadge whether should display zero badge
             */
            void reloadBadge(int navItemPosition, int badge, boolean displayZeroBadge);
        }

        @JsonIgnore
        private SimpleAppReloadReceiver badgesReceiver = new SimpleAppReloadReceiver() {
            @Override
            protected void onReloadTriggered() {
                if (listener != null && ds != null) {
                    updateBadgeFromDs();
                }
            }
        };

        /**
         * Register itemUpdates by {@code ReloadTriggers}
         *
         * @param triggers list with all triggers (types, categories, id)
         */
        public void registerItemReload(ReloadTriggers triggers) {
            // The filter is built from the data source's triggers, so only matching reload
            // broadcasts reach badgesReceiver.
            LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).registerReceiver(badgesReceiver, new AppReloadFilter(triggers));
        }

        /**
         * Unregister item updates by {@code ReloadTriggers}
         *
         */
        public void unregisterItemReload() {
            LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).unregisterReceiver(badgesReceiver);
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public AHBottomNavigationItem getItem() {
            return item;
        }

        public void setItem(AHBottomNavigationItem item) {
            this.item = item;
        }

        public List<Map<String, Object>> getActions() {
            return actions;
        }

        public DataSource getDs() {
            return ds;
        }

        public void setDs(DataSource ds) {
            this.ds = ds;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void initBadge(@NonNull OnBottomNavigationItemReload listener) {
            // Items without a badge data source get no listener and no receiver, so their badge
            // never changes.
            if (badgeNode == null || badgeNode.get("ds") == null) {
                return;
            }

            this.listener = listener;

            ds = ObjectMapperFactory.getObjectMapper().convertValue(badgeNode.path("ds"), DataSource.class);
            // The loader is keyed by the data source and this item's id, then one load runs at
            // once before reload registration.
            sourceLoader = SourceLoader.forDataSource(ds, id);
            updateBadgeFromDs();

            registerItemReload(ds.getReloadTriggers());
        }

        /**
         * Update badge by loading value from source loader.
         */
        private void updateBadgeFromDs() {
            // The load is asynchronous; position and listener are read when the result arrives.
            sourceLoader.loadTypedSource(new TypeReference<Badge>() {
            }, new TypedSourceConsumer<Badge>() {
                @Override
                public void onTypedSourceLoaded(Badge badge) {
                    if (badge != null && listener != null) {
                        listener.reloadBadge(position, badge.getBadge(), badge.getDisplayEmptyBadge());
                    }
                }
            });
        }
    }

    /**
     * Called by the view once every tab has been added to the bar.
     */
    public interface OnBottomNavItemsDisplayed {
        void onItemsDisplayed();
    }


}
