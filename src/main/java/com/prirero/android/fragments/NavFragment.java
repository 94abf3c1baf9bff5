/*
 * Base fragment for screens described by a nav doc. It finds the doc in its field, in saved state
 * or in the fragment arguments, renders the title, registers reload triggers and analytics, and
 * runs the doc's lifecycle app scripts on load, appear and disappear. createNavFragment builds the
 * concrete subclass from the doc's nav type and stores the doc in both the field and the
 * arguments. Navigation bar actions become toolbar menu items; a tapped item runs the action's
 * script through AsExecutor. Docs with a hidden top bar switch the window to fullscreen and lock
 * the drawer while the view exists, and onDestroyView undoes this.
 */
package com.prirero.android.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.prirero.android.NavFragmentType;
import com.prirero.android.R;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.SimpleDelayedAppReloadReceiver;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.actions.NavigationBarAction;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.ReloadTriggers;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.HomeEvent;
import com.prirero.android.utils.analytics.events.NavEvent;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Subclasses fix the nav doc type ND and view type V and implement onReloadTriggered; view is set
 * only through setNavView and may be null, so the methods that touch it check it first.
 */
public abstract class NavFragment<ND extends NavDoc, V extends NavFragmentView> extends CoreFragment {

    /**
     * Maps the lowercase keys "plain", "index" and "grouped" to decoration styles; toString
     * returns the key, so fromString(d.toString()) gives d back.
     */
    public enum DecorationType implements Serializable {

        PlainDecoration("plain"),
        IndexedDecoration("index"),
        GroupedDecoration("grouped");

        String decorationType;

        DecorationType(String decorationType) {
            this.decorationType = decorationType;
        }

        @Override
        public String toString() {
            return decorationType;
        }

        /**
         * Matching ignores case, and null or an unknown key falls back to PlainDecoration: "INDEX"
         * gives IndexedDecoration, "table" gives PlainDecoration.
         */
        public static DecorationType fromString(String type) {
            if (type != null) {
                for (DecorationType decoration : DecorationType.values()) {
                    if (type.equalsIgnoreCase(decoration.decorationType)) {
                        return decoration;
                    }
                }
            }
            return DecorationType.PlainDecoration;
        }
    }

    protected NavEvent analyticsNavEvent;
    /**
     * Largest back stack entry count seen by the listener from registerBackStackListener; it only
     * grows, so any later count below it means entries were popped.
     */
    protected volatile int greatestBackStackSize;
    /**
     * Created and registered in registerReloadTriggers during onCreate, and unregistered in
     * onDestroy through unregisterFromChanges.
     */
    protected BaseAppReloadReceiver updateReceiver;
    /**
     * A new instance is created and registered on each onStart and unregistered in onStop, so each
     * start/stop pair has exactly one registered instance.
     */
    protected BroadcastReceiver themeUpdateReceiver;
    /**
     * Bound to mApp when the fragment is constructed; the reload receiver uses it, while the theme
     * receiver uses the activity's manager.
     */
    private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mApp);
    protected ND navDoc;
    protected Map<String, Object> mParams;
    protected V view;
    protected String title;
    /**
     * When true, onDestroy broadcasts "before_start_executed".
     */
    protected boolean isBeforeStart = false;
    /**
     * Set once the first finished data source load has been tracked; after that both trackDsLoad
     * methods do nothing.
     */
    protected boolean dsLoadAlreadyTracked = false;

    /**
     * Stays null until registerBackStackListener runs; onDestroy removes it only when it is set.
     */
    protected FragmentManager.OnBackStackChangedListener onBackStackChangedListener;

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // Detach a view that is still attached to a previous parent.
        if (view != null && view.getView() != null && view.getView().getParent() != null) {
            ((ViewGroup) view.getView().getParent()).removeView(view.getView());
        }
    }

    /**
     * Passes through the overload chain with own action bar and toolbar enabled, which is how
     * super.onCreate is reached. It then applies display flags: a fullscreen doc in a dual-pane
     * layout gives up its own toolbar, and a top-bar-hidden doc hides the top bar.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, true);
        //fullscreen dualpanes fix
        if (getNavDoc() != null) {
            if (getNavDoc().isFullscreen() && mApp.isDualPanes()) {
                setOwnToolbar(false);
            }
            if (getNavDoc().isTopBarHidden()) {
                hideTopBar();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, boolean setupOwnActionBar) {
        onCreate(savedInstanceState, setupOwnActionBar, true);
    }

    /**
     * The saved doc fills the field only when the field is empty; getNavDoc can then still fall
     * back to the arguments. A doc must be found by this point, because the title step
     * dereferences it. Reload triggers are registered before analytics are set up, and the onLoad
     * script runs last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, boolean setupOwnActionBar, boolean setupToolbar) {
        super.onCreate(savedInstanceState, setupOwnActionBar, setupToolbar);

        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            ND tempNavDoc = (ND) savedInstanceState.get("nav_doc_saved");
            if (navDoc == null && tempNavDoc != null) {
                navDoc = tempNavDoc;
            }
        }
        // Rendered once with empty render values; setTitle() reuses this stored string later.
        title = MustacheHelper.execute(getNavDoc().getTitle(), new RenderValues());

        registerReloadTriggers();
        initAnalyticsTracking();

        runAppScriptIfAny(getLifecycleAppScripts().getOnLoad());
    }

    /**
     * CallSuper keeps analyticsNavEvent created in overrides, because the tracking methods
     * dereference it.
     */
    @CallSuper
    protected void initAnalyticsTracking() {
        analyticsNavEvent = new NavEvent(this);
    }

    /**
     * Has two NavEvent methods -> onDsLoad is executed
     * only once in case of reloading ds events.
     */
    protected final void trackDsLoadStart() {
        // Only trackDsLoadFinished sets the flag, so a start is reported on every call until the
        // first finish. Two starts before the first finish give two start events and none after
        // it.
        if (dsLoadAlreadyTracked == false) {
            analyticsNavEvent.onDsLoadStart();
        }
    }

    protected final void trackDsLoadFinished() {
        if (dsLoadAlreadyTracked == false) {
            analyticsNavEvent.onDsLoadCompleted();
            dsLoadAlreadyTracked = true;
        }
    }

    /**
     * A hidden action bar is shown first. For fragments other than home, spotman and bottom
     * navigation, clearMenu runs before setNavMenu adds this doc's actions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        /**
         * The action bar may be null.
         */
        if (getActionBar() != null) {
            if (!getActionBar().isShowing()) {
                getActionBar().show();
            }
            if (!this.isHomeFragment() && !this.isSpotmanFragment() && !isBottomNavigationFragment()) {
                clearMenu();
            }
        }
        setNavMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * All three conditions must hold. The doc has actions. The fullscreen container is empty,
     * holds this fragment, or is hidden. Either the layout is dual pane, or this is the fragment
     * named by the top tag, or the back stack is empty. Example: single pane, back stack of 2, top
     * tag naming another fragment gives false.
     */
    public boolean providesOptionsMenu() {
        final Fragment fragmentInFullScreenContainer = this.getFragmentManager().findFragmentById(R.id.fullscreen_container);
        final String topNonOverlayFragmentTag = FragmentHelper.getTopFragmentTag(getFragmentManager());
        Fragment topNonOverlayFragment = null;
        if (topNonOverlayFragmentTag != null)
            topNonOverlayFragment = this.getFragmentManager().findFragmentByTag(topNonOverlayFragmentTag);

        return !getNavDoc().getNavigationBarActions().isEmpty()
                && (fragmentInFullScreenContainer == null || fragmentInFullScreenContainer == this || !fragmentInFullScreenContainer.isVisible())
                && (mApp.isDualPanes() && true || (topNonOverlayFragment != null && topNonOverlayFragment == this)
                || getFragmentManager().getBackStackEntryCount() == 0);
    }

    /**
     * In dual panes, when this fragment sits in nav_container2, items go on the toolbar field
     * instead of the fragment's own toolbar. Each item's order value is its index in the actions
     * list, so items added later by the image loader still sort into their list position.
     */
    public void setNavMenu() {
        Toolbar fragmentToolbar = this.getFragmentToolbar();

        if (mApp.isDualPanes()) {
            final Fragment navContainer2 = getFragmentManager().findFragmentById(R.id.nav_container2);
            if (navContainer2 != null) {
                if (navContainer2 == this) {
                    fragmentToolbar = toolbar;
                }
            }
        }
        final Menu menu = fragmentToolbar.getMenu();
        if (providesOptionsMenu()) {
            final ArrayList<NavigationBarAction> actions = getNavDoc().getNavigationBarActions();

            if (actions.isEmpty()) {
                return;
            }
            ImageLoader imageLoader = ImageLoader.getInstance();
            for (int indx = 0; indx < actions.size(); indx++) {
                final NavigationBarAction action = actions.get(indx);
                final String iconUrl = action.getIconUrl();

                // Actions without an icon URL are added at once as text items shown if there is
                // room.
                if (TextUtils.isEmpty(iconUrl)) {
                    final MenuItem item = menu.add(Menu.NONE, Menu.NONE, indx, action.getTitle());
                    item.setOnMenuItemClickListener((MenuItem clickedItem) -> {
                        handleNavigationAction(action);
                        return true;
                    });
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    // Copies the loop index so the listener, which runs later, adds the item at
                    // the right order slot.
                    final int position = indx;
                    // An icon action gets its menu item only once its image has loaded; if loading
                    // fails, no item is added for it.
                    imageLoader.loadImage(iconUrl, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            final MenuItem item = menu.add(Menu.NONE, Menu.NONE, position, action.getTitle());

                            LayoutInflater inflater = (LayoutInflater) mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflated without a parent. The theme's borderless selectable
                            // background is resolved and applied so the icon gives touch feedback.
                            View actionView = inflater.inflate(R.layout.navigation_menu_item, null);

                            TypedValue outValue = new TypedValue();
                            mApp.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
                            actionView.setBackgroundResource(outValue.resourceId);

                            ImageView imageView = (ImageView) actionView.findViewById(R.id.navIcon);
                            imageView.setImageDrawable(new BitmapDrawable(loadedImage));
                            // With no title, the script path serves as both item title and content
                            // description, so the icon still has an accessibility label.
                            if (action.getTitle() == null) {
                                item.setTitle(action.getJsPath());
                                imageView.setContentDescription(item.getTitle());
                            } else {
                                item.setTitle(action.getTitle());
                                imageView.setContentDescription(item.getTitle());

                            }
                            // The icon is tinted with navigation_bar.title.font_color from this
                            // doc's theme directives, and Color.WHITE is passed as the fallback.
                            // SRC_ATOP keeps the icon's alpha shape and replaces its colours.
                            imageView.setColorFilter(ThemeHelper.getInstance().
                                    parseColor(getNavThemeDirectives().path("navigation_bar").path("title")
                                            .path("font_color").asText(), Color.WHITE),
                                    PorterDuff.Mode.SRC_ATOP);
                            // More than three actions are shown if there is room, three or fewer
                            // always; with 4 actions each icon item gets SHOW_AS_ACTION_IF_ROOM.
                            item.setShowAsAction(actions.size() > 3
                                    ? MenuItem.SHOW_AS_ACTION_IF_ROOM
                                    : MenuItem.SHOW_AS_ACTION_ALWAYS);
                            item.setActionView(actionView);
                            // The click handler is set on the action view itself rather than
                            // through a menu item listener.
                            item.getActionView().setOnClickListener((v) -> handleNavigationAction(action));
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs only for actions with a script path. The executing flag makes a second tap ignored
     * while the script runs, and it is cleared on success, on script error, or when reading the
     * source throws IOException.
     */
    final void handleNavigationAction(final NavigationBarAction action) {
        if (!TextUtils.isEmpty(action.getJsPath()) && !action.isExecuting()) {
            action.setExecuting(true);
            try {
                //copy existing parameters
                Map<String, Object> params = new HashMap<>();
                if (action.getParams() != null) {
                    params.putAll(action.getParams());
                }
                // The subclass hook is called only when the action has a non-empty key.
                if (!Strings.isNullOrEmpty(action.getActionKey())) {
                    addParamsToNavigationAction(action.getActionKey(), params);
                }
                // Reading the script source can throw IOException, which the catch below handles
                // by clearing the executing flag.
                String jsSourceCode = AppScripts.INSTANCE.getJsSourceCode(action.getJsPath());
                getAsExecutor().runScript(jsSourceCode, params, action.getJsPath(), new OnScriptExecutedCallBack() {
                    @Override
                    public void onSuccessResult(Object result) {
                        action.setExecuting(false);
                    }

                    @Override
                    public void onErrorResult(Throwable t) {
                        Timber.e(t);
                        action.setExecuting(false);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                action.setExecuting(false);
            }
        }
    }

    /**
     * Overrride this method to add more needed parameters to a concrete NavFragment when navigation action is being executed
     */
    protected void addParamsToNavigationAction(String navigationActionKey, Map<String, Object> params) {

    }

    /**
     * True for doc ids "nav_home" or "nav_home1" in any case, and false with no doc. This and the
     * next two predicates decide menu clearing, back-press listener registration, analytics, title
     * handling and reload triggers.
     */
    protected boolean isHomeFragment() {
        ND navDoc = this.getNavDoc();
        if (navDoc == null) {
            return false;
        }

        return "nav_home".equalsIgnoreCase(this.getNavDoc().getId()) || "nav_home1".equalsIgnoreCase(this.getNavDoc().getId());
    }

    protected boolean isSpotmanFragment() {
        if (getNavDoc() == null) {
            return false;
        }
        return "nav_spotman".equalsIgnoreCase(this.getNavDoc().getId());
    }

    protected boolean isBottomNavigationFragment() {
        if (getNavDoc() == null) {
            return false;
        }
        return "nav_navigation_bar".equalsIgnoreCase(this.getNavDoc().getId());
    }

    /**
     * The theme receiver calls reThemeViews on each theme-updated broadcast when a view exists.
     * The back-pressed listener is registered for every fragment except home, spotman and bottom
     * navigation.
     */
    @Override
    public void onStart() {
        super.onStart();
        themeUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (view != null) {
                    NavFragment.this.view.reThemeViews();
                }
            }
        };

        if (!this.isSpotmanFragment() && !isHomeFragment() && !isBottomNavigationFragment()) {
            registerBackPressedListener();
        }

        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(themeUpdateReceiver, new IntentFilter("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION"));
        this.trackNavigationEventOnStart();

        // Hiding the action bar is posted to the view, so it runs after the rest of this start
        // sequence has returned.
        if (getNavDoc() != null && getNavDoc().isTopBarHidden() && view != null && view.getView() != null) {
            final NavFragment fragment = NavFragment.this;
            view.getView().post(() -> {
                if (fragment.getPrireRoActivity() != null && fragment.getPrireRoActivity().getSupportActionBar() != null) {
                    fragment.getPrireRoActivity().getSupportActionBar().hide();
                }
            });
        }

        // The onAppear script runs last, after receivers and analytics are in place.
        runAppScriptIfAny(getLifecycleAppScripts().getOnAppear());
    }

    /**
     * Records nothing without an active event or for spotman. Home with an empty back stack
     * records a HomeEvent; every other case records this fragment's nav event.
     */
    private void trackNavigationEventOnStart() {
        if (mApp.getActiveEvent() == null) {
            return;
        }
        if (this.isSpotmanFragment()) {
            return;
        }
        if (this.isHomeFragment() && this.getFragmentManager().getBackStackEntryCount() == 0) {
            // If home is visible leave only the HomeEvent
            AnalyticManager.getInstance().add(new HomeEvent());
        } else {
            AnalyticManager.getInstance().add(analyticsNavEvent);
        }
    }

    /**
     * Spotman fragments ignore title changes.
     */
    @Override
    public void setTitle(String title) {
        if (this.isSpotmanFragment()) {
            return;
        }
        super.setTitle(title);
    }

    /**
     * Tracks the largest back stack size and calls onPoppedFromBackStack when it shrinks.
     */
    protected void registerBackStackListener() {
        // Compares the current count with the largest seen. For counts 1, 2, 1, the third change
        // finds 2 > 1 and calls onPoppedFromBackStack unless this fragment is being removed. It
        // keeps firing on later changes while the count stays below 2. Subclasses call this to opt
        // in.
        onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                final int currentBackStackSize = getFragmentManager().getBackStackEntryCount();
                if (currentBackStackSize > greatestBackStackSize) {
                    greatestBackStackSize = currentBackStackSize;
                }
                if (greatestBackStackSize > currentBackStackSize) {
                    if (!isRemoving()) {
                        onPoppedFromBackStack();
                    }
                }
            }
        };

        getFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
    }

    /**
     * Override to use the listener
     */
    protected void onPoppedFromBackStack() {
    }

    @Override
    public void onPause() {
        DeviceHelper.forceHideKeyboard(getActivity());
        super.onPause();
    }

    /**
     * Order: analytics, theme receiver unregistration, the onDisappear script, then super.
     */
    @Override
    public void onStop() {
        this.trackNavigationEventOnStop();
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(themeUpdateReceiver);

        runAppScriptIfAny(getLifecycleAppScripts().getOnDisappear());

        super.onStop();
    }

    /**
     * Records the nav event again and also a HomeEvent when the back stack is empty; nothing
     * without an active event or for spotman.
     */
    private void trackNavigationEventOnStop() {
        if (mApp.getActiveEvent() == null) {
            return;
        }
        if (this.isSpotmanFragment()) {
            return;
        }
        AnalyticManager.getInstance().add(analyticsNavEvent);
        if (this.getFragmentManager().getBackStackEntryCount() == 0) {
            AnalyticManager.getInstance().add(new HomeEvent());
        }
    }

    /**
     * Written under the key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("nav_doc_saved", this.getNavDoc());
    }

    /**
     * A top-bar-hidden doc consumes back presses by returning true without calling super;
     * otherwise a breadcrumb is left before the default handling.
     */
    @Override
    public boolean onBackPressed() {
        if (getNavDoc() != null && getNavDoc().isTopBarHidden()) {
            return true;
        } else {
            ReportingUtils.leaveBreadcrumb("Going back from " + getNavDoc().getBreadcrumbName());
            return super.onBackPressed();
        }

    }


    /**
     * Unregisters the reload receiver and removes the back stack listener if one was added.
     * Before-start fragments then broadcast "before_start_executed" so listeners learn they are
     * finished.
     */
    @Override
    public void onDestroy() {
        this.unregisterFromChanges();
        if (onBackStackChangedListener != null) {
            getFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
        }
        if (isBeforeStart) {
            Intent finishEvent = new Intent("before_start_executed");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(finishEvent);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // A view made again (back from the back stack) hides the top bar again: onDestroyView showed it.
        if (getNavDoc() != null && getNavDoc().isTopBarHidden() && getPrireRoActivity() != null) {
            hideTopBar();
        }
    }

    /**
     * Needs a non-null PrireRoActivity. It sets FLAG_FULLSCREEN, hides the action bar and fragment
     * toolbar, and locks the drawer closed. onDestroyView reverses the flag, action bar and
     * drawer, but not the toolbar visibility.
     */
    private void hideTopBar() {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionBar();
        if (getFragmentToolbar() != null) {
            getFragmentToolbar().setVisibility(View.GONE);
        }
        if (getPrireRoActivity().getDrawerLayout() != null) {
            getPrireRoActivity().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Reverses hideTopBar for top-bar-hidden docs: clears fullscreen, shows the support action bar
     * and unlocks the drawer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getNavDoc() != null && getNavDoc().isTopBarHidden()
                && getPrireRoActivity() != null) {
            getPrireRoActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (getPrireRoActivity().getSupportActionBar() != null) {
                getPrireRoActivity().getSupportActionBar().show();
            }
            if (getPrireRoActivity().getDrawerLayout() != null) {
                getPrireRoActivity().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    /**
     * Uses the same manager that registerReloadTriggers registered the receiver with.
     */
    protected void unregisterFromChanges() {
        broadcastManager.unregisterReceiver(updateReceiver);
    }


    /**
     * Get theme directives for current nav doc scope
     *
     * @return theme directives
     */
    @Override
    protected JsonNode getNavThemeDirectives() {
        // Theme directives come from the event theme, scoped to this doc; setNavMenu reads its
        // icon tint from them.
        return ThemeHelper.getInstance().getEventTheme().getNav(getNavDoc());
    }

    public void enableViewAccessibility() {
        if (view != null && view.getView() != null) {
            view.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Hides the view and all its descendants from accessibility services; enableViewAccessibility
     * undoes this.
     */
    public void disableViewAccessibility() {
        if (view != null && view.getView() != null) {
            view.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * Defaults: not a before-start fragment, and using its own toolbar.
     */
    public static NavFragment createNavFragment(NavDoc navDoc) throws IllegalStateException {
        return createNavFragment(navDoc, false, true);
    }

    /**
     * Returns null for a null doc and throws IllegalStateException for UNKNOWN nav type. Any
     * failure while instantiating or setting up is logged and yields null. The doc goes into both
     * the field and the arguments, so getNavDoc still finds it when the field is empty after
     * recreation.
     */
    public static NavFragment createNavFragment(NavDoc navDoc, boolean isBeforeStart, boolean ownToolbar) throws IllegalStateException {

        if (navDoc == null) {
            return null;
        }

        NavFragmentType navType = navDoc.getNavType();
        if (navType == NavFragmentType.UNKNOWN) {
            throw new IllegalStateException("Unknown 'navtype' in nav doc: " + navDoc);
        }

        NavFragment navFragment = null;
        // The class comes from the nav type and is created by reflection, so each fragment class
        // needs an accessible no-argument constructor.
        Class navFragmentClass = navType.getFragmentClass();
        try {
            navFragment = (NavFragment) navFragmentClass.newInstance();
            navFragment.setOwnToolbar(ownToolbar);
            navFragment.setNavDoc(navDoc);
            navFragment.setArgumentsNavDoc(navDoc);
            navFragment.setBeforeStart(isBeforeStart);

        } catch (Exception ex) {
            PrireRoLog.e(TAG, "Unable to create new NavFragment of type: " + navFragmentClass.getSimpleName(), ex);
            return null;
        }

        return navFragment;
    }

    /**
     * When the field is empty, reads "nav_doc" from the arguments and caches it in the field; it
     * returns null only when neither holds a doc.
     */
    public ND getNavDoc() {
        if (navDoc == null && getArguments() != null) {
            ND argNavDoc = (ND) getArguments().get("nav_doc");
            if (argNavDoc != null) {
                navDoc = (ND) argNavDoc;
            }
        }
        return navDoc;
    }

    /**
     * Needs a doc, since it dereferences getNavDoc().
     */
    @NonNull
    private NavDoc.LifecycleAppScripts getLifecycleAppScripts() {
        return getNavDoc().getLifecycleAppScripts();
    }

    public Map<String, Object> getParameters() {
        return mParams;
    }

    public void setBeforeStart(boolean isBeforeStart) {
        this.isBeforeStart = isBeforeStart;
    }

    /**
     * Reuses an existing arguments bundle, so other arguments are kept beside "nav_doc".
     */
    public void setArgumentsNavDoc(ND navDoc) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("nav_doc", navDoc);
        setArguments(args);
    }

    public void setNavDoc(ND navDoc) {
        this.navDoc = navDoc;
    }

    public void setParameters(Map<String, Object> parameters) {
        mParams = parameters;
    }

    /**
     * Uses the title rendered in onCreate; before that it is null and this does nothing.
     */
    @Override
    public void setTitle() {
        if (title != null) {
            this.setTitle(title);
        }
    }

    /**
     * Runs the superclass executeEvents overloads with this doc's event specs.
     */
    public void executeEvents(RenderValues rv) {
        this.executeEvents(getNavDoc().getNavEventSpecs(), rv);
    }

    public void executeEvents(com.prirero.android.models.NavEvent.NavEventType type, RenderValues rv) {
        this.executeEvents(getNavDoc().getNavEventSpecs(), type, rv);
    }

    protected V getNavView() {
        return view;
    }

    /**
     * Called by the receiver from getAppReloadReceiver when a broadcast matching getReloadTriggers
     * arrives.
     */
    protected abstract void onReloadTriggered();

    /**
     * Starts from the data source's triggers, or an empty set when there is no data source or
     * reading it throws. Home adds its own doc id, and spotman adds the "activatedperson_updated"
     * notice.
     */
    protected ReloadTriggers getReloadTriggers() {
        ReloadTriggers triggers = null;
        try {
            final DataSource dataSource = getNavDoc().getDataSource();
            if (dataSource != null) {
                triggers = dataSource.getReloadTriggers();
            }
        } catch (Exception e) {
        }
        if (triggers == null) {
            triggers = new ReloadTriggers();
        }
        if (isHomeFragment()) {
            triggers.addDocId(getNavDoc().getId());
        }
        if (isSpotmanFragment()) {
            // Reload when the activated person is updated.
            triggers.addTimerOrInAppNotice("activatedperson_updated");
        }
        return triggers;
    }

    public void setNavView(V view) {
        this.view = view;
    }

    /**
     * The receiver only gets broadcasts that pass an AppReloadFilter built from getReloadTriggers;
     * onCreate calls this once.
     */
    protected void registerReloadTriggers() {
        updateReceiver = getAppReloadReceiver();
        broadcastManager.registerReceiver(updateReceiver, new AppReloadFilter(getReloadTriggers()));
    }

    /**
     * Overridable; the default delayed receiver forwards each reload to this fragment's
     * onReloadTriggered.
     */
    @NonNull
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        return new SimpleDelayedAppReloadReceiver() {
            @Override
            public void onReloadTriggered() {
                NavFragment.this.onReloadTriggered();
            }
        };
    }

    /**
     * Lifecycle scripts are optional, so a null entry is skipped.
     */
    private void runAppScriptIfAny(@Nullable AppScriptInfo appScriptInfo) {
        if (appScriptInfo == null) {
            return;
        }
        getAsExecutor().runScript(appScriptInfo);
    }

    /**
     * Returns the shared executor; subclasses can override to supply another.
     */
    @NonNull
    protected AsExecutor getAsExecutor() {
        return AsExecutor.getInstance();
    }

}
