/*
 * Gives scripts read access to app facts and actions that change app state: activating events,
 * locking the app, opening other apps, and running scripts on a remote node or inside another
 * event. Slow work runs through executeAppScriptsWorkers, and the script callback receives an
 * array whose first slot carries an error value (null on success) and whose second slot carries
 * the result. All event activation ends in the static activate, which ignores calls within five
 * seconds of the last accepted one and does its UI work on the main thread. The invitation and
 * crypto helpers are created lazily and cached per instance.
 */
package com.prirero.android.appscripts.core.context;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.JsObjectAdapter;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.EventHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.legalrequirements.LegalRequirementsManager;
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl;
import com.prirero.android.legalrequirements.data.LegalRequirement;
import com.prirero.android.legalrequirements.dialog.EventPolicyDialog;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import timber.log.Timber;

/*
Interface to AppScripts context app
App is a class managed by the AppScripts API, allowing the access the data
 associated with the user application.
 */
public class AsApp extends JsAwareObject {

    private static final long serialVersionUID = -4195052178384986295L;

    /**
     * Static, so a change here alters what getType returns for every instance.
     */
    public static String type = "pod";

    /**
     * Stays null until the first getInvitations call; after that the same adapter is reused, so
     * its cached invitation list is shared by later calls.
     */
    private JsObjectAdapter<AsAppInvitations> appInvitations;
    private JsObjectAdapter<AsCrypto> crypto;


    public AsApp() {

    }


    public String getBuildDate() {
        return getApp().getAppBuildDate();
    }

    public String getTheme() {
        return getApp().getAppBranding();
    }

    public String getScheme() {
        return getApp().getAppSchemeId();
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return AppHelper.INSTANCE.getAppVersion();
    }

    public boolean getIsVisible() {
        return PrireRoActivity.mIsAppForeground;
    }

    public String getLandingEvent() {
        return MeDoc.getCachedMeDocument().getLandingEvent();
    }

    /**
     * Creates the adapter through the JS engine on first use; reflection failures from that
     * creation reach the caller.
     */
    public JsObjectAdapter<AsAppInvitations> getInvitations() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (appInvitations == null) {
            appInvitations = getJsEngine().newObject(AsAppInvitations.class);
        }
        return appInvitations;
    }


    public JsObjectAdapter<AsCrypto> getCrypto() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if(crypto == null) {
            crypto = getJsEngine().newObject(AsCrypto.class);
        }

        return crypto;
    }


    // Activates event or downloads it and shows policy dialog if necessary and activates it
    public void activateEvent(@Nullable String activationCode, @Nullable AsFunction callback) {
        // A null or empty code returns at once, and the callback is never called.
        if (Strings.isNullOrEmpty(activationCode)) return;

        // Activation finishes later (download callback, dialog, main-thread post), so the callback
        // below runs as soon as it has started, not once it is done.
        activateOrShowLegalRequirements(activationCode);

        if (callback != null) {
            callback.call();
        }
    }

    /**
     * Activate event or show policy dialog followed by downloading and activate event.
     *
     * @param actcode
     */
    private void activateOrShowLegalRequirements(String actcode) {
        PrireRoEvent event = null;
        // With no cached MeDoc the event counts as not installed, and the legal-requirements path
        // is taken.
        if (MeDoc.getCachedMeDocument() != null) {
            event = MeDoc.getCachedMeDocument().getEvent(actcode);
        }

        if (event != null) {
            activate(actcode);
        } else {
            downloadLegalRequirements(actcode);
        }
    }

    /**
     * Fetches legal requirements for brand and activationCode and shows the dialog if legal requirements found
     *
     * @param activationCode Act code of the event
     */
    private void downloadLegalRequirements(String activationCode) {
        String shortCode = "";
        // The short code is the first three characters, e.g. "ABC1234" gives "ABC"; a code shorter
        // than three characters sends an empty short code.
        if (!activationCode.isEmpty() && activationCode.length() >= 3) {
            shortCode = activationCode.substring(0, 3);
        }

        String brand = getApp().getAppBranding();

        LegalRequirementsManagerImpl.INSTANCE.getLegalRequirementsForBrandAndShortCode(brand, shortCode,
                new LegalRequirementsManager.LoadLegalRequirementsCallback() {
                    @Override
                    public void onDownloadSuccess(@NonNull ArrayList<LegalRequirement> legalRequirements) {
                        // Requirements were found, so activation waits until the user accepts the
                        // dialog.
                        showPolicyDialog(activationCode, legalRequirements);
                    }

                    @Override
                    public void onDownloadFailed(@NonNull Throwable throwable) {
                        Timber.e(throwable.toString());
                        // A failed download shows an error and leaves the event unactivated.
                        ErrorUiNotifier.showDialogBundled(
                                1721,
                                "general.operation_failed");
                    }

                    @Override
                    public void onDownloadMissing() {
                        // With no requirements for this brand and short code, the event is
                        // activated straight away.
                        activate(activationCode);
                    }
                }, "AsApp");
    }

    /**
     * Shows policy dialog. When the user accepts, the event with the given actcode is activated.
     *
     * @param activationCode
     * @param legalRequirements
     */
    private void showPolicyDialog(String activationCode, ArrayList<LegalRequirement> legalRequirements) {
        // Waits until an activity is visible, because the dialog needs its fragment manager.
        AppHelper.INSTANCE.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager fragmentManager) {
                // If a policy dialog is already showing, this request is dropped along with its
                // activation.
                if (fragmentManager.findFragmentByTag("event_policy_dialog") == null) {
                    EventPolicyDialog dialog = EventPolicyDialog.newInstance(() -> activate(activationCode));
                    Bundle argument = new Bundle();
                    // The requirements go in as fragment arguments under "legal_requirements",
                    // which is where the dialog reads them.
                    argument.putSerializable("legal_requirements", legalRequirements);
                    dialog.setArguments(argument);

                    dialog.show(fragmentManager, "event_policy_dialog");
                }
            }
        });
    }

    public void openLandingEvent(AsFunction callback) {
        // Runs on a worker because the landing event is read from the local database
        // synchronously.
        executeAppScriptsWorkers(() -> {
            // A landing event is opened only while some event is active.
            if (getApp().getActiveEvent() == null) {
                return toArray(toErrorMap("No active event"));
            }

            String landingEvent = null;
            try {
                // A database failure is only logged, and then it is reported the same way as a
                // missing landing event.
                landingEvent = MeDoc.getMeDocSync().getLandingEvent();
            } catch (LocalDbTask.LocalDbException e) {
                Timber.e(e);
            }

            if (landingEvent == null) {
                return toArray(toErrorMap("No landing event"), null);
            }

            MeDoc meDoc = MeDoc.getCachedMeDocument();
            PrireRoEvent event = null;

            // Looks up by event id in the cached MeDoc; when several installed events share that
            // id, the first one is used.
            if (!meDoc.getEventsByEventId(landingEvent).isEmpty()) {
                event = meDoc.getEventsByEventId(landingEvent).get(0);
            }

            if (event == null) {
                return toArray(toErrorMap("Landing event not installed"), null);
            }

            activate(event.getActcode());

            // An empty array tells the script it succeeded.
            return toArray();
        }, callback);
    }

    /**
     * Set current lock state of app...
     * Will show app locked view
     * @param callback AsFunction callback if locked successfully or already locked
     */
    public void lock(AsFunction callback) {
        // The message stays null only when the lock is both enabled and set.
        String errorMessage = null;
        AppLockManager appLockManager = AppLockManager.getInstance();

        if (!appLockManager.isLockEnabled()) {
            errorMessage = "App lock is not enabled!";
        } else if (!appLockManager.isLockSet()) {
            errorMessage = "App lock is not set!";
        } else {
            // Showing the lock waits for a visible activity, so the callback at the end can run
            // before the lock screen appears.
            AppHelper.INSTANCE.onActivityVisible(fragmentManager ->
                    appLockManager.fetchLockCommand(LockCommand.SHOW_LOCK, fragmentManager));
        }

        // The callback runs on the current event loop and gets the error message, or null.
        executeFunctionOnCurrentEventLoop(callback, errorMessage);
    }

    public void runRemoteAppScript(Map invitationPathAndParams, @NonNull AsFunction callback) throws IllegalAccessException, InvocationTargetException, InstantiationException {
        // Resolved on the calling thread before the worker starts, so the lambda captures a ready
        // helper.
        AsAppInvitations asAppInvitations = getInvitations().getAdaptee();

        // The config is parsed up front; a missing actcode or path becomes null and is rejected
        // inside the worker.
        String remoteActcode = CouchTyper.toString(invitationPathAndParams.get("actcode"), null);
        String appScriptPath = CouchTyper.toString(invitationPathAndParams.get("path"), null);
        Map<String, Object> appScriptParams = CouchTyper.toMap(invitationPathAndParams.get("params"));

        executeAppScriptsWorkers(() -> {
            Map<String, String> params = new HashMap<>();
            if (remoteActcode == null || appScriptPath == null) {
                return toArray(Collections.singletonMap("message", "actcode or path missing from the config"));
            }

            List<Invitation> invitations;
            try {
                // Uses the helper's cached list, loading it only when nothing is cached yet.
                invitations = asAppInvitations.getAppInvitations();
            } catch (Exception e) {
                return toArray(Collections.singletonMap("message", "Unable to load invitations"));
            }

            // The search also looks through nested invitations, so the code can belong to a child
            // invitation.
            Invitation invitation = findInvitation(invitations, remoteActcode);
            if (invitation == null) {
                return toArray(Collections.singletonMap("message", "No invitation found with this actcode"));
            }

            String remoteAuthKey;
            try {
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("code", invitation.actcode);
                // Calls the node's activate endpoint with the invitation's code to get an auth
                // key; network, empty-body and parse failures all end in the catch below.
                Response resp = PrireRoNode.activateAuth(invitation.nodeUrl, invitation.eid, parameters);
                String body = resp.body().string();
                remoteAuthKey = ObjectMapperFactory.getObjectMapper().readValue(body, AuthKeyResponse.class).authKey;
            } catch (Exception e) {
                PrireRoLog.w(AsApp.class.getSimpleName(), "Unable to call /activate api on node", e);
                return toArray(Collections.singletonMap("message", "Unable to call /activate api on node"));
            }

            // The event object is built only to carry node URL, event id and auth key into the URL
            // builder and the loader.
            PrireRoEvent fakeEvent = new PrireRoEvent();
            fakeEvent.setNodeUrl(invitation.nodeUrl);
            fakeEvent.setEventId(invitation.eid);
            fakeEvent.setServerAuthKey(remoteAuthKey);
            String jsUrl = PrireRoApi.getNodeAppScriptUrl(fakeEvent, appScriptPath);
            RemoteUrlLoader loader = new RemoteUrlLoader(jsUrl, fakeEvent, null, false);
            Map<String, Object> properties = new HashMap<>();
            // Params are sent only when the config has them; otherwise the POST body is an empty
            // map.
            if (appScriptParams != null) {
                properties.put("params", appScriptParams);
            }
            try {
                Response result = loader.post(properties);
                // On a successful HTTP status the JSON body is parsed into a generic object and
                // returned in the result slot; any other status is reported as an error.
                if (result.isSuccessful()) {
                    Object output = ObjectMapperFactory.getObjectMapper().readValue(result.body().byteStream(), Object.class);
                    return toArray(null, output);
                } else {
                    return toArray(Collections.singletonMap("message", "unable to execute appscript on node"));
                }
            } catch (IOException e) {
                PrireRoLog.w(AsApp.class.getSimpleName(), "Unable to execute appscript on node", e);
                return toArray(Collections.singletonMap("message", "Unable to execute appscript on node"));
            }
        }, callback);
    }

    // Format used by the backend
    public static class AuthKeyResponse {
        /**
         * Bound from the auth_key field of the activate response body.
         */
        @JsonProperty("auth_key")
        public String authKey;
    }

    public void runAppScriptInEvent(Map invitationPathAndParams, @NonNull AsFunction callback) throws IllegalAccessException, InvocationTargetException, InstantiationException {
        AsAppInvitations asAppInvitations = getInvitations().getAdaptee();

        String remoteActcode = CouchTyper.toString(invitationPathAndParams.get("actcode"), null);
        String appScriptPath = CouchTyper.toString(invitationPathAndParams.get("path"), null);
        Map<String, Object> appScriptParams = CouchTyper.toMap(invitationPathAndParams.get("params"));

        executeAppScriptsWorkers(() -> {
            Map<String, String> params = new HashMap<>();
            if (remoteActcode == null || appScriptPath == null) {
                return toArray(Collections.singletonMap("message", "actcode or path missing from the config"));
            }

            List<Invitation> invitations;
            try {
                invitations = asAppInvitations.getAppInvitations();
            } catch (Exception e) {
                return toArray(Collections.singletonMap("message", "Unable to load invitations"), null);
            }

            // Same recursive lookup as in runRemoteAppScript, so nested invitations match too.
            Invitation invitation = findInvitation(invitations, remoteActcode);
            if (invitation == null) {
                return toArray(Collections.singletonMap("message", "No invitation found with this actcode"), null);
            }

            // Registers the script to run for the invited event and person; it is set up before
            // activate is called below, so it is already in place when activation begins.
            EventHelper.onActiveEvent(invitation.eid, invitation.pid, activeEvent -> {
                AppScriptInfo info = new AppScriptInfo();
                info.setJsPath(appScriptPath);
                info.setParams(appScriptParams);

                // The script's output and errors are only logged; none of it reaches the caller's
                // callback.
                AsExecutor.getInstance().runScript(info, new Callback<Object>() {
                    @Keep
                    public void success(WritableArray errMessage, Object output) {
                        // Takes the first element of the array as the error text, falling back to
                        // "No error message", and passes it on to onFailure.
                        onFailure(CouchTyper.toString(errMessage.get(0), "No error message"));
                    }

                    @WorkerThread
                    @Keep
                    public void success(MapAdapter result, Object output) {
                        PrireRoLog.d(AsApp.class.getSimpleName(), "AppScript executed on remote event " + output);
                    }

                    @UiThread
                    @Keep
                    @Override
                    public void onFailure(String error) {
                        PrireRoLog.e(AsApp.class.getSimpleName(), "Error while executing remote AppScript in event: " + error);
                    }
                });

            });

            activate(invitation.actcode);

            // Success is reported right after activation starts, before the remote script has run.
            return toArray(null, null);

        }, callback);
    }

    public void openApp(Map params, @NonNull AsFunction callback) {
        String urlScheme = CouchTyper.toString(params.get("url"), null);
        String androidPackage = CouchTyper.toString(params.get("android_package"), null);

        executeAppScriptsWorkers(() -> {
            Map<String, String> errorParams = new HashMap<>();
            // With no package given, the URL is run as a navigation action and reported as success
            // without checking the outcome.
            if (Strings.isNullOrEmpty(androidPackage)) {
                NavEventsUtils.runAction(urlScheme, new RenderValues());
                return toArray(null, true);
            }

            // PackageManager returns null when the package is not installed or has no launcher
            // entry.
            Intent packageIntent = getApp().getPackageManager().getLaunchIntentForPackage(androidPackage);
            if (packageIntent != null) {
                // A visible app starts the target from its current activity so a result can come
                // back; otherwise the application context starts it.
                if (getApp().isVisible()) {
                    getApp().getCurrentActivity().startActivityForResult(packageIntent, 27083);
                } else {
                    getApp().startActivity(packageIntent);
                }
                return toArray(null, true);
            }
            // Here the error slot holds a plain string rather than an error map.
            return toArray("could not open app", false);
        }, callback);
    }

    @Nullable
    private Invitation findInvitation(List<Invitation> invitations, String actcode) {
        // A null list or subtree just counts as no match.
        if (invitations == null) return null;
        for (Invitation invitation : invitations) {
            if (actcode.equals(invitation.actcode)) {
                return invitation;
            }

            if (invitation.invitations != null) {
                Invitation tmp = findInvitation(invitation.invitations, actcode);
                if (tmp != null) return tmp;
            }
        }

        return null;
    }

    /**
     * Static, so the five-second window covers every caller; it is set only when an activation
     * actually goes ahead.
     */
    private static long lastActivateExecution;

    public static void activate(final String actcode) {
        PrireRoEvent event = null;
        if (MeDoc.getCachedMeDocument() != null) {
            event = MeDoc.getCachedMeDocument().getEvent(actcode);
        }

        // Debounce: if the last accepted run was at 10000 ms, any call before 15000 ms returns
        // without doing anything.
        if (System.currentTimeMillis() < (lastActivateExecution + TimeUnit.SECONDS.toMillis(5))) {
            return;
        }

        final PrireRoEvent installedEvent = event;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PrireRoApplication app = PrireRoApplication.getInstance();
                // Re-activating the event that is already active does nothing and leaves the
                // debounce time unchanged.
                if (installedEvent != null && installedEvent.equals(app.getActiveEvent())) {
                    return;
                }

                lastActivateExecution = System.currentTimeMillis();

                // The bottom navigation is removed before the sync screen starts.
                BottomNavUtils.remove(PrireRoApplication.getInstance().getJsFragmentManager());

                // An installed event is synced directly; an unknown code is treated as an
                // invitation opened from the event list.
                if (installedEvent != null) {
                    SyncFragment.startSyncFragmentWithPendingEvent(installedEvent);
                } else {
                    SyncParams params = SyncParams.INSTANCE
                            .isAnInvitation(true)
                            .openedFromEventList(true);

                    SyncFragment.startSyncFragmentWithActCode(actcode, params);
                }
            }
        });
    }

}
