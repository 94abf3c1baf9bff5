/*
 * Decides when the event lock dialog appears and shows it under the single fragment tag
 * "event_lock_fragment". fetchLockCommand reloads the lock settings from the repository, and the
 * visibility check and dialog display both find the dialog by that tag. resetLockCode reads a
 * stored reset code in the background, makes its event active, and checks the intent's token
 * against it. On a match it replaces the show-lock dialog with the set-lock dialog. Queued
 * navigation fragments are drained whenever a lock dialog is dismissed.
 */
package com.prirero.android.lock.event.managers;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.EventHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.intents.ResetEventLockIntent;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.data.PendingNavFragment;
import com.prirero.android.lock.data.ResetCodeInfo;
import com.prirero.android.lock.event.data.Injection;
import com.prirero.android.lock.event.set.SetLockFragment;
import com.prirero.android.lock.event.show.ShowLockContract;
import com.prirero.android.lock.event.show.ShowLockFragment;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.LocalDbTask;

import java.util.LinkedList;
import java.util.Queue;

import static com.google.common.base.Preconditions.checkNotNull;

public class EventLockManager implements EventLock {

    /**
     * Cached settings from the last fetchLockCommand or isLockEnabled call; getNumOfLeftAttempts
     * reads this cache without reloading it.
     */
    private LockProperties eventLockProp;

    ResetEventDataManager resetEventDataManager = ResetEventDataManager.getInstance();
    /**
     * FIFO queue of navigation fragments held back while a lock dialog is up, replayed in
     * insertion order by commitPendingNavFragment.
     */
    private Queue<PendingNavFragment> pendingNavFragments = new LinkedList<>();
    /**
     * Captured once when the singleton is built, and used for the active event and current
     * activity on every later call.
     */
    PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();

    private EventLockManager() {
    }

    public static EventLockManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    @Override
    public void fetchLockCommand(@NonNull LockCommand lockCommand, @NonNull FragmentManager fragmentManager) {
        checkNotNull(lockCommand, "LockCommand is NULL!");
        checkNotNull(fragmentManager, "FragmentManager is NULL!");
        Injection.provideLockDataRepository().refreshData();
        eventLockProp = Injection.provideLockDataRepository().getSettings();
        // The app-wide lock takes precedence: while it is enabled no event lock dialog is shown,
        // even if the event lock is enabled.
        if (eventLockProp != null && eventLockProp.isLockEnabled() && !AppLockManager.getInstance().isLockEnabled()) {
            // Only SHOW_SET_LOCK and SHOW_LOCK act; any other LockCommand value falls through and
            // does nothing.
            switch (lockCommand) {
                case SHOW_SET_LOCK:
                    showLockDialogIfNotVisible(fragmentManager, SetLockFragment.newInstance(), false);
                    break;
                case SHOW_LOCK:
                    showLockDialogIfNotVisible(fragmentManager, ShowLockFragment.newInstance(), false);
                    break;
            }
        }
    }

    final void showLockDialogIfNotVisible(FragmentManager fragmentManager, DialogFragment dialogFragment, boolean dismissAndShowNewIfVisible) {
        // Showing requires that no visible fragment carries the lock tag, which keeps a second
        // lock dialog from stacking on the first.
        if (!isLockVisible(fragmentManager) || dismissAndShowNewIfVisible) {
            if (!isLockVisible(fragmentManager)) {
                // Display waits until AppHelper reports a visible activity, and screenshots are
                // disabled on the current activity just before the dialog shows.
                AppHelper.INSTANCE.onActivityVisible(activity -> {
                    DeviceHelper.disableScreenshot(prireRoApplication.getCurrentActivity());
                    dialogFragment.show(fragmentManager, "event_lock_fragment");
                });
            }
        }
    }

    @Override
    public boolean isLockEnabled() {
        // Without an active event this returns false without touching the repository; otherwise it
        // reloads settings and refreshes the eventLockProp cache as a side effect.
        PrireRoEvent prireRoEvent = prireRoApplication.getActiveEvent();
        if (prireRoEvent != null) {
            Injection.provideLockDataRepository().refreshData();
            eventLockProp = Injection.provideLockDataRepository().getSettings();
            return eventLockProp != null && eventLockProp.isLockEnabled();
        } else {
            return false;
        }
    }

    @Override
    public boolean isLockSet() {
        try {
            PrireRoEvent prireRoEvent = prireRoApplication.getActiveEvent();
            // True when the cached user document holds lock data for the active event. A
            // LocalDbException is printed and counted as not set.
            if (MeDoc.getCachedMeDocument().getLockData(prireRoEvent) != null) {
                return true;
            }
        } catch (LocalDbTask.LocalDbException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isLockVisible(@NonNull FragmentManager fragmentManager) {
        checkNotNull(fragmentManager, "FragmentManager is NULL!");
        Fragment fragment = fragmentManager.findFragmentByTag("event_lock_fragment");
        return fragment != null && fragment.isVisible();
    }

    @Override
    public void resetLockCode(@NonNull ResetEventLockIntent resetEventLockIntent, @NonNull FragmentManager fragmentManager) {
        checkNotNull(resetEventLockIntent, "ResetLockIntent is NULL!");
        checkNotNull(fragmentManager, "FragmentManager is NULL!");

        new SimpleTask() {
            private ResetCodeInfo resetCodeInfo;
            private PrireRoEvent targetEvent;

            @Override
            protected void doInBackground() throws Exception {
                MeDoc cachedMeDocument = MeDoc.getMeDocSync();
                if (!resetEventDataManager.isEmpty()) {
                    resetCodeInfo = resetEventDataManager.get();
                    targetEvent = cachedMeDocument.getEvent(resetCodeInfo.getEventId(), resetCodeInfo.getPaxId());
                    if (targetEvent == null) {
                        cancel(true);
                    }
                } else {
                    cancel(true);
                }
            }

            @Override
            protected void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            protected void onSuccess() {
                // A cancelled task skips both the token check and the sync.
                if (!isCancelled()) {
                    // The token is checked only after targetEvent has become active. The reset
                    // succeeds only when the token matches and the stored event id and pax id both
                    // equal the active event's.
                    EventHelper.onActiveEvent(targetEvent, event -> {
                        String activeEventId = prireRoApplication.getActiveEvent().getEventId();
                        String activeEventPaxId = prireRoApplication.getActiveEvent().getPersonId();
                        if (resetEventLockIntent.getToken().equals(resetCodeInfo.getResetToken())
                                && resetCodeInfo.getEventId().equals(activeEventId)
                                && resetCodeInfo.getPaxId().equals(activeEventPaxId)) {
                            // The stored code is cleared before the dialog swap, so the same token
                            // cannot start a second reset.
                            resetEventDataManager.clear();
                            dismissShowLockAndShowSetLock(fragmentManager);
                        }
                    });
                    // The sync starts for the target event whether or not the token matched.
                    SyncFragment.startSyncFragmentWithPendingEvent(targetEvent);
                }
            }
        }.execute();
    }

    /**
     * Does nothing unless a visible lock fragment exists. That fragment is cast to
     * ShowLockContract.View, so the tagged fragment must be a ShowLockFragment at this point.
     */
    final void dismissShowLockAndShowSetLock(FragmentManager fragmentManager) {
        if (isLockVisible(fragmentManager)) {
            Fragment fragment = fragmentManager.findFragmentByTag("event_lock_fragment");
            // Posted to the activity's UI thread because dismissing and showing dialogs are UI
            // operations.
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowLockContract.View view = (ShowLockContract.View) fragment;
                    // Inside the dismiss callback, queued navigation is committed first and the
                    // set-lock dialog is shown after it. The dialog uses the callback activity's
                    // fragment manager rather than the one passed in.
                    view.dismiss(activity -> {
                        commitPendingNavFragment();
                        showLockDialogIfNotVisible(activity.getSupportFragmentManager(), SetLockFragment.newInstance(), true);
                    });
                }
            });
        }
    }

    public void setLockDismissed(PrireRoActivity prireRoActivity) {
        showActionBarIfNotFullScreen(prireRoActivity);
        commitPendingNavFragment();
    }

    public void lockDismissed(PrireRoActivity prireRoActivity) {
        showActionBarIfNotFullScreen(prireRoActivity);
        commitPendingNavFragment();
    }

    private void showActionBarIfNotFullScreen(PrireRoActivity prireRoActivity) {
        // The action bar is shown again only when the activity has no fullscreen view.
        if (prireRoActivity.getFullscreenView() == null) {
            prireRoActivity.getSupportActionBar().show();
        }
    }

    final void commitPendingNavFragment() {
        // Drains the queue completely, so each pending fragment is added once; an empty queue
        // leaves the fragment stack unchanged.
        while (!pendingNavFragments.isEmpty()) {
            PendingNavFragment pendingFragment = pendingNavFragments.poll();
            FragmentHelper.addTopFragment(pendingFragment.getFragment(), pendingFragment.getTag(), pendingFragment.isFullScreen());
        }
    }

    public int getNumOfLeftAttempts() {
        // A stored count is returned as is. For example, a stored 2 returns 2 even if the
        // configured maximum is 5.
        int numOfLeftAttempts = resetEventDataManager.getNumOfLeftAttempts();
        if (numOfLeftAttempts == ResetEventDataManager.NO_ATTEMPTS) {
            //nothing stored yet, fall back to the configured maximum
            return eventLockProp.getMaxFailedAttempts();
        }
        return numOfLeftAttempts;
    }

    private static class SingletonHelper {
        private static final EventLockManager INSTANCE = new EventLockManager();
    }
}
