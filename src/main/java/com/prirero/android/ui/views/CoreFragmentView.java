/*
 * Base class for views owned by a CoreFragment. It holds the fragment, the fragment's root view
 * and the shared theme and translation helpers, and gives subclasses toast, snackbar and nav-event
 * helpers. Subclasses supply a view holder and setupViews, while the theming and progress-bar
 * hooks do nothing by default. Nav events render each target as a template, parse it as a URI and
 * run its function against the fragment.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.bottombar.BottomNavigationNavFragment;
import com.prirero.android.fragments.CommentFragment;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.VoteCommentNavFragment;
import com.prirero.android.fragments.VoteFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;

public abstract class CoreFragmentView {
    /**
     * Read once when the class is first initialised and shared by every instance.
     */
    protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = CoreFragmentView.class.getSimpleName();

    protected final ThemeHelper themeHelper;
    protected final TrHelper trHelper;
    protected final View fragmentView;
    private final CoreFragment coreFragment;

    protected CoreFragmentView(CoreFragment coreFragment, View view) {
        themeHelper = ThemeHelper.getInstance();
        trHelper = TrHelper.getInstance();

        this.coreFragment = coreFragment;
        this.fragmentView = view;

        // The root view may be null, in which case it is left untouched; a clickable root consumes
        // taps on its empty areas.
        if (this.fragmentView != null) {
            this.fragmentView.setClickable(true);
        }
    }

    public abstract static class FragmentViewHolder {
        public final View view;

        protected FragmentViewHolder(final View _view) {
            this.view = _view;
        }

        public View getView() {
            return view;
        }
    }

    public abstract FragmentViewHolder getViewHolder();

    public abstract void setupViews();

    protected void themeViews() {
        // This basic implementation does nothing
    }

    public void displayToast(String text) {
        // The application context is used rather than the fragment's own context.
        Context context = PrireRoApplication.getInstance().getApplicationContext();

        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }

    public void displayShortToast(String text) {
        Context context = PrireRoApplication.getInstance().getApplicationContext();

        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void displaySnackbar(String text) {
        // All the shorter overloads funnel into the four-argument form, defaulting to a short
        // duration and no callback.
        displaySnackbar(text, BaseTransientBottomBar.LENGTH_SHORT);
    }

    public void displaySnackbar(final String text, BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        displaySnackbar(text, BaseTransientBottomBar.LENGTH_SHORT, callback);
    }

    public void displaySnackbar(final String text, final int duration) {
        displaySnackbar(text, duration, null);
    }

    public void displaySnackbar(final String text, final int duration, BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        // When the fragment is not visible nothing is shown and the callback is never registered.
        if (!coreFragment.isVisible()) {
            return;
        }
        // On phones with bottom navigation, let the bottom navigation fragment show the snackbar
        if (BottomNavUtils.isEnabled() && !mApp.isTablet() && !isNavFullscreen()) {
            // The tag lookup uses the activity's fragment manager; if the bottom navigation
            // fragment is absent or hidden, the code falls through to a snackbar on this view.
            BottomNavigationNavFragment nav = (BottomNavigationNavFragment) getFragment().getActivityFragmentManager().findFragmentByTag("bottom_navigation");
            if (null != nav && nav.isVisible()) {
                nav.displaySnackbar(text, duration, callback);
                return;
            }
        }
        // Fallback for tablets, fullscreen navigation, disabled bottom navigation or a missing
        // bottom navigation fragment.
        Snackbar snack = Snackbar.make(fragmentView, text, duration);
        if (callback != null) {
            snack.addCallback(callback);
        }
        snack.show();
    }

    private boolean isNavFullscreen() {
        // Vote and comment fragments read the fullscreen flag from their parent's nav document,
        // and the cast requires that parent to be a VoteCommentNavFragment. Any other fragment
        // type counts as not fullscreen.
        if (getFragment() instanceof VoteFragment || getFragment() instanceof CommentFragment) {
            return ((VoteCommentNavFragment) getFragment().getParentFragment()).getNavDoc().isFullscreen();
        } else if (getFragment() instanceof NavFragment) {
            return ((NavFragment) getFragment()).getNavDoc().isFullscreen();
        }
        return false;
    }

    public void showProgressBar() {
    }

    public void hideProgressBar() {
    }

    // For fragments that need to re-theme their views after they have been created
    public void reThemeViews() {
    }

    protected void executeNavEvents(List<NavEvent> navEvents, RenderValues renderValues) {
        // Each event runs on its own, so one failing target does not stop the events after it.
        for (NavEvent event : navEvents) {
            try {
                // The target is rendered as a Mustache template with the given values before it is
                // parsed as a PrireRo URI.
                PrireRoUri prireRoUri = PrireRoUri.parse(MustacheHelper.execute(event.getTarget(), renderValues));
                prireRoUri.getFunction().execute(coreFragment);
            } catch (Exception e) {
                // Rendering, parsing and executing failures are all caught here, logged with the
                // raw template target and skipped.
                PrireRoLog.e(TAG, "Unable to execute nav event: " + event.getTarget(), e);
            }
        }
    }

    public ThemeHelper getThemeHelper() {
        return themeHelper;
    }

    public TrHelper getTrHelper() {
        return trHelper;
    }

    public View getView() {
        return fragmentView;
    }

    protected CoreFragment getFragment() {
        return coreFragment;
    }

    protected FragmentManager getFragmentManager() {
        // Delegates to the owning fragment, so the result depends on that fragment's current
        // attachment.
        return coreFragment.getFragmentManager();
    }

    protected FragmentManager getChildFragmentManager() {
        return coreFragment.getChildFragmentManager();
    }
}
