/*
 * Provides the shared base for fragment views driven by a nav doc. It ties the view to its nav
 * fragment, resolves translations and theme directives for the current nav doc, and handles the
 * optional progress bar, the toolbar and fade-in and fade-out animations. Subclasses supply a view
 * holder, which these helpers read through getViewHolder for the progress bar, toolbar and button
 * container.
 */
package com.prirero.android.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.ToolbarHelper;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.RenderValues;

public abstract class NavFragmentView<ND extends NavDoc, F extends NavFragment> extends CoreFragmentView {

    protected ND navDoc;
    protected final F navFragment;
    protected final int shortAnimationDuration;

    protected NavFragmentView(F navFragment, ND navDoc, View view) {
        super(navFragment, view);

        this.navDoc = navDoc;
        this.navFragment = navFragment;

        // The fragment is given this view inside the base constructor, before any subclass
        // constructor has created its holder or other fields.
        navFragment.setNavView(this);

        // The platform's short animation time is used for every fade in showViewWithAnimation and
        // hideViewWithAnimation.
        shortAnimationDuration = mApp.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    protected F getNavFragment () {
        return navFragment;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public ND getNavDoc() {
        return navDoc;
    }

    public void setNavDoc(ND navDoc) {
        this.navDoc = navDoc;
    }

    @Override
    public abstract NavFragmentViewHolder getViewHolder();

    public String translate(String text) {
        // Looks the text up under this nav type's string, passing the nav doc's i18n data as well.
        return trHelper.findNative(text, navDoc.getNavType().getNavString(), navDoc.getI18n());
    }

    public String translateWithoutOverride(String text){
        // Same lookup as translate, but without the nav doc's i18n data.
        return trHelper.findNative(text, navDoc.getNavType().getNavString());
    }

    @Override
    protected void themeViews() {
        super.themeViews();

        // Theme progress wheel.
        if (getViewHolder() != null && getViewHolder().loadingProgressBar != null) {
            // The progress wheel takes its style from the event's default theme under
            // navigation_bar, not from this nav's directives.
            JsonNode eventTheme = themeHelper.getInstance().getEventTheme().getDefault();
            Themer.themeEndlessProgressWheel("navigation_bar", getViewHolder().loadingProgressBar, eventTheme);

        }
    }

    public JsonNode getNavThemeDirectives(){
        // The nav doc is read on each call, so a doc set through setNavDoc affects later theming.
        return themeHelper.getInstance().getEventTheme().getNav(navDoc);
    }

    @CallSuper
    @Override
    public void showProgressBar() {
        // Layouts without a loading_progressBar leave this field null, so both show and hide skip
        // it.
        if(getViewHolder().loadingProgressBar != null) {
            getViewHolder().loadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @CallSuper
    @Override
    public void hideProgressBar() {
        if(getViewHolder().loadingProgressBar != null){
            getViewHolder().loadingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the given view with an alpha change animation.
     *
     * @param view The view to show.
     */
    protected void showViewWithAnimation (@Nullable final View view) {

        if (view != null && view.getVisibility() != View.VISIBLE) {

            // Clear the listener of any possible running animation.
            view.animate().setListener(null);

            // Starting at zero alpha before making the view visible prevents it from appearing at
            // full opacity before the fade starts.
            view.setAlpha(0.0f);
            view.setVisibility(View.VISIBLE);

            // Animate the view to 100% opacity.
            view.animate().alpha(1.0f).setDuration(shortAnimationDuration);
        } else if (view != null) {

            // Still visible, possibly while fading out: drop the pending hide and fade back in.
            view.animate().setListener(null);
            view.animate().alpha(1.0f).setDuration(shortAnimationDuration);
        }
    }

    /**
     * Hides the given view with an alpha change animation.
     *
     * @param viewToHideAndAnimate The view to hide.
     */
    protected void hideViewWithAnimation (final View viewToHideAndAnimate) {

        // The view becomes GONE only once the fade-out ends; showViewWithAnimation clears this
        // listener so a later show is not undone.
        viewToHideAndAnimate.animate().alpha(0.0f).setDuration(shortAnimationDuration).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd (Animator animation) {
                viewToHideAndAnimate.setVisibility(View.GONE);
            }
        });
    }

    protected void setupToolBar () {
        if (!navFragment.providesOptionsMenu() && navDoc.getToolbar() != null && getViewHolder().toolbar != null) {
            // Buttons are added only while the container is empty, so repeated setup calls, such
            // as from re-theming, do not add the toolbar buttons twice; the toolbar is built only
            // when the fragment provides no options menu and both the nav doc and the layout have
            // a toolbar.
            if (getViewHolder().buttonContainer.getChildCount() == 0) {
                ToolbarHelper.setupToolbar(getNavDoc(), new RenderValues(), getViewHolder().buttonContainer, getFragment());

                getViewHolder().toolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void themeToolBar () {
        if (getViewHolder().toolbar != null) {

            Themer.themeBackgroundView(
                    "tool_bar",
                    getViewHolder().toolbar,
                    getNavThemeDirectives()
            );
        }
    }

    public abstract class HintingFragmentViewHolder extends NavFragmentViewHolder {

        protected final View.OnLongClickListener hinter;

        protected HintingFragmentViewHolder(View view) {
            super(view);
            // Long-pressing a button shows its content description as a short toast and consumes
            // the click by returning true.
            hinter = v -> {
                int[] location = new int[2];
                v.getLocationOnScreen(location);

                Toast hint = Toast.makeText(NavFragmentView.this.getFragment().getActivity(), v.getContentDescription(), Toast.LENGTH_SHORT);
                // The toast is placed from the top-left at the button's screen x minus its width
                // and at a y offset equal to its height; a 48-wide, 48-high button at x 500 gives
                // offsets 452 and 48.
                hint.setGravity(Gravity.TOP | Gravity.LEFT, location[0]-v.getWidth(), v.getHeight());
                hint.show();

                return true;
            };
        }

        protected void addActionBarButtonHit(View button) {
            button.setOnLongClickListener(hinter);
        }

    }

    public static class NavFragmentViewHolder extends FragmentViewHolder {

        /**
         * This field initializer runs after the super constructor, so getView already returns the
         * holder's view; it stays null when the layout lacks the progress bar.
         */
        public ProgressBar loadingProgressBar = (ProgressBar) getView().findViewById(R.id.loading_progressBar);

        protected final ViewGroup buttonContainer;
        protected final ViewGroup toolbar;

        protected NavFragmentViewHolder(View view) {
            super(view);

            buttonContainer = (ViewGroup) view.findViewById(R.id.button_container);
            toolbar = (ViewGroup) view.findViewById(R.id.toolbar);
        }

    }

}
