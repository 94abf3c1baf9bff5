/*
 * Deletes an event from the device. If it is the active event, its unload scripts run and the
 * changes feed, shared executors and script engine are stopped, and the active event is cleared. A
 * revoke-activation request is then enqueued to the event's node, and the event is removed from
 * the MeDoc. The task must be started through safelyExecute, which runs it on its own
 * single-thread executor. That matters because ThreadManager's executors are shut down partway
 * through and are re-initialised only in onSuccess or onError. The nested subclasses also tidy the
 * UI when the active event was deleted: one removes specific fragments, and the other goes on to
 * show the event list or login screen.
 */
package com.prirero.android.tasks;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.appscripts.core.AsGlobalEventHandlers;
import com.prirero.android.appscripts.core.JsEngine;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.ThreadManager;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.services.ServiceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Response;

import timber.log.Timber;

public class RemoveEventTask extends AsyncTask<PrireRoEvent, Void, Boolean> {

    /**
     * Private to this task instance; shut down once the task ends, in onSuccess or onError.
     */
    private final ExecutorService oneShotExecutor;
    private final ServiceManager serviceManager;
    private final PrireRoApplication app;
    /**
     * Set only by safelyExecute; doInBackground rejects a run started any other way.
     */
    private boolean isTaskCalledOnOneShotExecutor;

    public static final String X_AUTH_KEY_PARAM = "X-Auth-Key";

    public RemoveEventTask() {
        serviceManager = ServiceManager.getInstance();
        app = PrireRoApplication.getInstance();
        oneShotExecutor = Executors.newSingleThreadExecutor();
    }

    public final AsyncTask<PrireRoEvent, Void, Boolean> safelyExecute(PrireRoEvent... eventToDelete) {
        isTaskCalledOnOneShotExecutor = true;
        return this.executeOnExecutor(oneShotExecutor, eventToDelete);
    }

    @Override protected Boolean doInBackground(PrireRoEvent... events) throws Exception {

        if (!isTaskCalledOnOneShotExecutor) {
            throw new IllegalStateException("RemoveEventTask must me started with safelyExecute()");
        }

        PrireRoEvent eventToDelete = events[0];

        // Objects.equal accepts nulls, so with no active event this is false for any non-null
        // event.
        boolean deletingCurrentEvent = Objects.equal(eventToDelete, app.getActiveEvent());

        if (deletingCurrentEvent) {
            // Unload scripts run first, while the event is still active and its executors still
            // exist.
            new AsGlobalEventHandlers().executeOnUnloadScripts();
            serviceManager.sleep();
            serviceManager.stopChangesFeed();
            ThreadManager.shutDownExecutors();
            // Cleared before the JsEngine executor is stopped; from here on no event is active.
            app.setActiveEvent(null);
            // Explicitly stop the JsEngine executor of the current event
            JsEngine.getInstance().killExecutor();
        }

        // The request is only enqueued; its outcome is logged and never changes the task's result.
        revokeActivation(eventToDelete);

        // The MeDoc update is subscribed asynchronously, so the task can return before the save
        // finishes. Save errors are only logged.
        // The event leaves the MeDoc before the task returns: onSuccess chooses the event list or
        // the landing page from what the MeDoc still holds. Only the save runs asynchronously.
        MeDoc meDoc = MeDoc.get().blockingGet();
        meDoc.removeEvent(eventToDelete);
        meDoc.save()
                .subscribe(() -> Timber.i("Successfully deleted event " + eventToDelete.getEventId()
                        + "-" + eventToDelete.getPersonId()),
                        Timber::e);

        // Tells onSuccess whether the active event was deleted, which the subclasses use to decide
        // whether to change the UI.
        return deletingCurrentEvent;
    }

    @Override @CallSuper protected void onError(Throwable e) {
        Timber.e(e, "Unable to delete event");

        ErrorUiNotifier.showDialogBundled(1200, "general.deletion_failed");

        oneShotExecutor.shutdown();
        // Executors are restored on failure too, since they may already have been shut down before
        // the error.
        ThreadManager.initializeExecutors();
    }

    @Override @CallSuper protected void onSuccess(Boolean deleted) {
        oneShotExecutor.shutdown();
        ThreadManager.initializeExecutors();
    }

    @VisibleForTesting public void revokeActivation(PrireRoEvent eventToDelete) {
        makeRevokeActivationRequest(getRevokeActivationEndpoint(eventToDelete),
                getRevokeActivationHeaders(eventToDelete));
    }

    @VisibleForTesting public String getRevokeActivationEndpoint(@NonNull PrireRoEvent eventToDelete) {
        // Builds "<nodeUrl>/<eventId>/revoke-activation" from the event's node URL and id.
        return eventToDelete.getNodeUrl() + "/" + eventToDelete.getEventId() + "/revoke-activation";
    }

    @VisibleForTesting public HashMap<String, String> getRevokeActivationHeaders(@NonNull PrireRoEvent eventToDelete) {
        // headers authenticating the revoke activation request
        String accessToken = eventToDelete.getServerAuthKey();
        HashMap<String, String> headers = new HashMap<>();
        // The event's server auth key goes in the X-Auth-Key header.
        headers.put(X_AUTH_KEY_PARAM, accessToken);
        return headers;
    }

    @VisibleForTesting public void makeRevokeActivationRequest(@NonNull String endpoint,
            @NonNull HashMap<String, String> headers) {
        RemoteUrlLoader remoteLoader = new RemoteUrlLoader(endpoint, headers);
        try {
            // Posts an empty form and returns at once. The callback closes the response to release
            // it, and a network failure is only logged.
            remoteLoader.postEnqueued(new HashMap<String, String>(), null, new okhttp3.Callback() {
                @Override public void onFailure(Call call, final IOException e) {
                    Timber.e(e);
                }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                }
            });
        } catch (Exception e) {
            // Errors raised while enqueuing are logged as warnings, so revocation problems never
            // fail the deletion.
            logWarning(e);
        }
    }

    @VisibleForTesting public void logWarning(Exception e) {
        Timber.w(e);
    }

    /**
     * Runs the parent's fragment removal first, then routes the UI once an activity is visible.
     */
    public static class RemoveEventAndResetUiTask extends RemoveEventAndClearUiTask {
        @Override @CallSuper protected void onSuccess(Boolean deletingCurrentEvent) {
            super.onSuccess(deletingCurrentEvent);
            // Nothing is done unless the active event was deleted.
            if (deletingCurrentEvent) {
                AppHelper.INSTANCE.onActivityVisible(fragmentManager -> {
                    Fragment eventListFragment = fragmentManager.findFragmentByTag("events");
                    boolean hasEventsOrAccounts = MeDoc.getCachedMeDocument().hasEventsOrAccounts();
                    // If an "events" fragment is already present, nothing more is done. Otherwise
                    // the back stack is cleared, and the event list is shown when the cached MeDoc
                    // still holds events or accounts, or the login screen when it holds none.
                    if (eventListFragment == null) {
                        FragmentHelper.clearFragmentsBackStackLazy(fragmentManager);
                        if (hasEventsOrAccounts) {
                            FragmentHelper.displayEventListFragment(fragmentManager);
                        } else {
                            FragmentHelper.displayLoginFragment(fragmentManager);
                        }
                    }
                });
            }
        }
    }

    /**
     * After deleting the active event, removes the event-specific fragments once an activity is
     * visible.
     */
    public static class RemoveEventAndClearUiTask extends RemoveEventTask {

        @Override protected void onSuccess(Boolean deletingCurrentEvent) {
            super.onSuccess(deletingCurrentEvent);

            if (deletingCurrentEvent) {
                AppHelper.INSTANCE.onActivityVisible(fragmentManager -> {
                    FragmentTransaction fragTransaction = fragmentManager.beginTransaction();

                    // indicate which fragments need to be removed from fragment manager
                    Fragment fragment = fragmentManager.findFragmentByTag("spotman");
                    // Each tag is checked on its own, and missing fragments are skipped so that
                    // one commit removes only those present.
                    if (fragment != null) {
                        fragTransaction.remove(fragment);
                    }

                    fragment = fragmentManager.findFragmentByTag("home");
                    if (fragment != null) {
                        fragTransaction.remove(fragment);
                    }

                    fragment = fragmentManager.findFragmentByTag("sync");
                    if (fragment != null) {
                        fragTransaction.remove(fragment);
                    }

                    fragment = fragmentManager.findFragmentByTag("event_lock_fragment");
                    if (fragment != null) {
                        fragTransaction.remove(fragment);
                    }

                    // commit changes to fragment transaction
                    fragTransaction.commit();
                });
            }
        }
    }
}
