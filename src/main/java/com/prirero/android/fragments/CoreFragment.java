/*
 * Base fragment that can wrap a layout with a toolbar owned by the fragment, sets titles, and runs
 * navigation events. When the fragment has its own toolbar, inflateFragmentView stacks that
 * toolbar above the layout in a RelativeLayout. The toolbar is visible only in dual panes, where
 * getFragmentToolbar also picks it; otherwise the activity's main toolbar is used. onCreate turns
 * on instance retention and the options menu by default, and onCreateOptionsMenu reapplies toolbar
 * visibility and the title. executeEvents renders each event target with Mustache, parses it as a
 * PrireRoUri, runs its function on this fragment and logs any failure.
 */
package com.prirero.android.fragments;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;

public abstract class CoreFragment extends Fragment implements PrireRoActivity.BackPressedListener {

    /**
     * Application, translation and theme singletons are read once when the class loads and shared
     * by every fragment instance.
     */
    public static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final TrHelper mTrHelper = TrHelper.getInstance();
    protected static final ThemeHelper mThemeHelper = ThemeHelper.getInstance();
    protected static final String TAG = CoreFragment.class.getSimpleName();
    /**
     * Set by registerBackPressedListener so that onStop knows to unregister from the activity.
     */
    protected boolean isBackPressedListenerRegistered;
    /**
     * The fragment's own toolbar, built in inflateFragmentView; null before that, or when the
     * fragment has no toolbar of its own.
     */
    protected Toolbar toolbar;

    /**
     * True by default; once setOwnToolbar is called it stays true only on tablets.
     */
    private boolean hasOwnToolbar = true;


    @MainThread
    public PrireRoActivity getPrireRoActivity() {
        // Casts the host activity; this is null before attach or after detach, and the cast fails
        // for any other activity type.
        return (PrireRoActivity) super.getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Visibility and title are reapplied each time the options menu is rebuilt.
        setFragmentToolbarVisibility();
        setTitle();
    }

    /**
     * With its own toolbar, returns a new RelativeLayout with the toolbar on top and the inflated
     * layout below; otherwise inflates the layout against the container without attaching it.
     */
    protected View inflateFragmentView(LayoutInflater inflater, ViewGroup container, int resource) {
        if (hasOwnToolbar) {
            RelativeLayout relativeLayout = new RelativeLayout(getActivity());
            relativeLayout.setId(R.id.fragment_toolbar_layout_id);
            // Opaque, as the nav layouts' roots are, so the pane hides what lies under it.
            TypedArray window = getActivity().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
            relativeLayout.setBackground(window.getDrawable(0));
            window.recycle();
            relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            toolbar = (Toolbar) inflater.inflate(R.layout.toolbar_fragment, null);
            toolbar.setId(R.id.fragment_toolbar_id);
            // In the second pane of dual panes the toolbar spans the full width and takes the
            // theme's navigation bar styling; elsewhere it is wrapped, right-aligned and
            // transparent.
            if (container != null && mApp.isDualPanes() && container.getId() == R.id.nav_container2) {
                RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                toolbar.setLayoutParams(toolbarParams);
                JsonNode themeDirectives = ThemeHelper.getInstance().getEventTheme().getDefault();
                Themer.themeToolbar("navigation_bar", toolbar, themeDirectives);
                Themer.themeToolbarTexts(toolbar, themeDirectives);

            } else {
                RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                toolbar.setLayoutParams(toolbarParams);

                toolbar.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }


            relativeLayout.addView(toolbar);

            // Inflated without a parent, so the params set next fix its size; the BELOW rule
            // relies on the id given to the toolbar above.
            View fragmentView = inflater.inflate(resource, null);
            RelativeLayout.LayoutParams fragmentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            fragmentParams.addRule(RelativeLayout.BELOW, toolbar.getId());
            fragmentView.setLayoutParams(fragmentParams);
            relativeLayout.addView(fragmentView);

            // Hides the new toolbar at once when the app is not in dual panes.
            setFragmentToolbarVisibility();

            return relativeLayout;
        }
        else {
            return inflater.inflate(resource, container, false);
        }

    }

    protected void registerBackPressedListener() {
        isBackPressedListenerRegistered = true;
        getPrireRoActivity().registerBackPressedListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Defaults are a retained instance and an options menu; subclasses pass other values
        // through the longer overloads.
        onCreate(savedInstanceState, true);
    }

    public void onCreate(Bundle savedInstanceState, boolean retainInstance) {
        onCreate(savedInstanceState, retainInstance, true);
    }

    public void onCreate(Bundle savedInstanceState, boolean retainInstance, boolean hasOptionsMenu) {
        super.onCreate(savedInstanceState);
        setRetainInstance(retainInstance);
        setHasOptionsMenu(hasOptionsMenu);
    }

    @Override
    public void onStop() {
        // Unregisters only if registerBackPressedListener was called earlier.
        if (isBackPressedListenerRegistered) {
            getPrireRoActivity().removeBackPressedListener(this);
        }

        super.onStop();
    }

    public ActionBar getActionBar() {
        if (getPrireRoActivity() == null) {
            return null;
        }

        return getPrireRoActivity().getSupportActionBar();
    }

    protected void hideActionBar() {
        // Both helpers check for null first, because getActionBar returns null when no activity is
        // attached.
        if (getActionBar() != null && getActionBar().isShowing()) {
            getActionBar().hide();
        }

    }

    protected void showActionBar() {
        if (getActionBar() != null && !getActionBar().isShowing()) {
            getActionBar().show();
        }

    }

    public ServiceManager getServiceManager() {
        return ServiceManager.getInstance();
    }

    public TrHelper getTrHelper() {
        return mTrHelper;
    }

    public ThemeHelper getThemeHelper() {
        return mThemeHelper;
    }

    public void executeEvents(List<NavEvent> events, RenderValues renderValues) {
        executeEvents(events, null, renderValues);
    }

    /**
     * A null eventType runs every event, otherwise only events of that type run. A null list or
     * null entries are skipped, and a failure in one event is logged without stopping the rest.
     */
    public void executeEvents(List<NavEvent> events, NavEvent.NavEventType eventType, RenderValues renderValues) {
        if(events == null) {
            return;
        }
        for (NavEvent navEvent : events) {
            if (navEvent != null && (eventType == null || navEvent.getType() == eventType)) {
                try {
                    PrireRoUri prireRoUri = PrireRoUri.parse(MustacheHelper.execute(navEvent.getTarget(), renderValues));
                    prireRoUri.getFunction().execute(this);
                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Unable to execute event!", e);
                }
            }
        }
    }

    /**
     * Default title is empty; subclasses override this to supply their own.
     */
    public void setTitle() {
        setTitle("");
    }

    public void setTitle(String title) {
        // In dual panes, only the fragment that currently fills the second container writes to its
        // own toolbar; every other case, including a null toolbar, goes to the activity's action
        // bar.
        title = truncateTitleIfInDualPanes(title);
        if (mApp.isDualPanes()) {
            Fragment fragment = getActivityFragmentManager().findFragmentById(R.id.nav_container2);
            if (fragment != null && fragment == this && toolbar != null) {
                toolbar.setTitle(title);
                return;
            }
        }
        if (getPrireRoActivity().getSupportActionBar() != null) {
            getPrireRoActivity().getSupportActionBar().setTitle(title);
        }
    }

    /**
     * In Dual Panes, the title is cut to 35 chars.
     */
    private String truncateTitleIfInDualPanes(String title) {
        // Example: a 40-character title becomes its first 35 characters plus "...", 38 characters
        // in all; a title of 35 or fewer characters stays as it is.
        if (mApp.isDualPanes() && title.length() > 35) {
            title = title.substring(0, 35) + "...";
        }
        return title;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the press unconsumed by this fragment; subclasses override this
        // to handle it.
        return false;

    }

    protected View inflateThemedView(ViewGroup parent, LayoutInflater inflater, int resource, int themeId, boolean attachToRoot) {
        // Clones the inflater into a context themed with themeId, so only views inflated by this
        // call take that theme.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(), themeId);
        LayoutInflater navInflater = inflater.cloneInContext(contextWrapper);
        return navInflater.inflate(resource, parent, attachToRoot);
    }

    public boolean isActive() {
        return isAdded() && !isDetached();
    }

    protected JsonNode getNavThemeDirectives() {
        return ThemeHelper.getInstance().getEventTheme().getDefault();
    }

    protected void clearCustomActionBar() {
        // Assumes an action bar exists; the custom view is only hidden, not removed.
        if (getActionBar().getCustomView() != null)
            getActionBar().getCustomView().setVisibility(View.GONE);
    }

    @Nullable public FragmentManager getActivityFragmentManager() {
        if (getActivity() == null) {
            return null;
        }

        return getActivity().getSupportFragmentManager();
    }

    /**
     * In Dual Panes with its own toolbar, the fragment's toolbar is used.
     * Otherwise the main activity's toolbar is used.
     */
    protected Toolbar getFragmentToolbar() {
        if (hasOwnToolbar && mApp.isDualPanes()) {
            return toolbar;
        } else {
            // Null when no activity is attached, which is why inflateMenu and clearMenu check for
            // it.
            return getPrireRoActivity() != null ? getPrireRoActivity().getMainToolbar() : null;
        }
    }

    protected Menu inflateMenu(int menu) {
        if (getFragmentToolbar() == null) {
            return null;
        }
        // Inflates into whichever toolbar getFragmentToolbar picks, adding to any items already
        // there.
        getFragmentToolbar().inflateMenu(menu);
        return getFragmentToolbar().getMenu();
    }

    public void setOwnToolbar(boolean hasOwnToolbar) {
        // Only tablets can have their own toolbar; on other devices the flag becomes false
        // whatever is requested.
        this.hasOwnToolbar = mApp.isTablet() && hasOwnToolbar;
    }

    protected void setFragmentToolbarVisibility() {
        // Nothing to do when no toolbar of its own was built.
        if (toolbar == null) {
            return;
        }

        if (!mApp.isDualPanes()) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public void clearMenu() {
        if (getFragmentToolbar() != null) {
            getFragmentToolbar().getMenu().clear();
        }
    }
}
