/*
 * Shows a loading screen with optional byte progress and removes itself once loading completes or
 * back is pressed. The loading side hands it a shared cancellation flag, reports bytes through
 * onBytesLoaded and signals the end through onLoadingComplete. Its arguments, set by newInstance,
 * hold the indeterminate flag and the title, and getNavDoc builds a fresh LoadingNavDoc on every
 * call.
 */
package com.prirero.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.UiThread;

import com.prirero.android.NavFragmentType;
import com.prirero.android.R;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.LoadingFragmentView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * This fragment is shown while loading is going on.
 * As an extra we can show loading progress.
 */
public class LoadingFragment extends NavFragment<NavDoc, LoadingFragmentView> implements UrlCacher.LoadingStatusReceiver {
    private AtomicBoolean cancellationTracker; // signals inner loading tasks to stop

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_loading);
        view = new LoadingFragmentView(this, getNavDoc(), rootView);
        view.setupViews();

        return rootView;
    }

    @Override
    protected void onReloadTriggered() {
        // intentionally empty
    }

    @Override
    public void onBytesLoaded(int bytesLoaded, int bytesTotal) {
        final Activity activity = getActivity();
        // Updates are skipped in indeterminate mode or when detached. They are posted to the UI
        // thread because they touch views.
        if (! isIndeterminate() && activity != null ) {
            activity.runOnUiThread(() -> {
                if (view != null) {
                    view.setTextProgress(bytesLoaded, bytesTotal);
                    // Float math before the cast truncates: 512 of 2048 bytes gives 25.
                    view.setProgress((int)(bytesLoaded * 100.0F / bytesTotal));
                }
            });
        }
    }

    @Override
    public void setCancellationTracker(AtomicBoolean cancellationTracker) {
        this.cancellationTracker = cancellationTracker;
    }

    /**
     * This fragment removes itself from ui once the activity is visible
     * and returns whether it is currently added
     *
     * @return true if the fragment is added
     */
    @Override
     public boolean onLoadingComplete() {
        boolean isAttached = isAdded();
        // Removal waits until AppHelper reports the activity as visible. The returned value
        // reflects attachment at call time, before removal.
        AppHelper.INSTANCE.onActivityVisible(manager -> removeSelf());

        return isAttached;
    }
    
    @Override
    public NavDoc getNavDoc() {
        // A new instance on each call, so two calls never return the same object.
        return new LoadingNavDoc();
    }

    @UiThread
    public void removeSelf() {
        if (getActivity() != null) {
            // commitNow removes the fragment synchronously; without an activity nothing happens.
            if (getActivity().getSupportFragmentManager() != null) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .remove(this)
                        .commitNow();
            }
        }
    }

    public void requestDownloadingCancellation() {
        // Requires setCancellationTracker to have run first, because the field starts out null.
        cancellationTracker.set(true);
    }

    final public static LoadingFragment newInstance(boolean isIndeterminate) {
        return newInstance(isIndeterminate, null);
    }

    final public static LoadingFragment newInstance(boolean isIndeterminate, String loadingTitle) {
        LoadingFragment loadingFragment = new LoadingFragment();

        Bundle args = new Bundle();
        // These keys are read back by isIndeterminate and getLoadingTitle, which expect arguments
        // set this way.
        args.putBoolean("indeterminate", isIndeterminate);
        args.putString("loading_title", loadingTitle);
        loadingFragment.setArguments(args);

        return loadingFragment;
    }

    public boolean isIndeterminate() {
        return getArguments().getBoolean("indeterminate");
    }

    public String getLoadingTitle() {
        return getArguments().getString("loading_title");
    }

    private static class LoadingNavDoc extends NavDoc {

        private static final long serialVersionUID = 2639269733428217284L;

        @Override
        public NavFragmentType getNavType() {
            return NavFragmentType.LoadingNav;
        }
    }

    @Override
    public boolean onBackPressed() {
        // removing this fragment on back press
        removeSelf();
        // Returning true marks the back press as consumed.
        return true;
    }
}
