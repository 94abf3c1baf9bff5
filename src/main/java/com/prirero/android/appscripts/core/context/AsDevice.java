/*
 * Exposes device facts and device features to scripts. Plain getters read orientation, locale,
 * timezone, build ID, model, language, device type, connectivity and clock format from Android and
 * app helpers. The beacon and sharing script objects are created on first access and then reused.
 * Callback methods deliver on the script event loop. Permission checks start on the main thread
 * and may show a rationale dialog before a native request. Step and distance queries initialize
 * the step manager with the current activity before asking it for a value.
 */
package com.prirero.android.appscripts.core.context;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.JsObjectAdapter;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction;
import com.prirero.android.attributions.OpenSourceDialog;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.steps.StepManager;
import com.prirero.android.steps.StepManagerImpl;
import com.prirero.android.utils.PermissionHelper;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public class AsDevice extends JsAwareObject {

    public String getOrientation() {
        // Only ORIENTATION_PORTRAIT counts as portrait, so any other configuration value,
        // including undefined, is reported as "landscape".
        boolean portrait = (getApp().getApplicationContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT);

        return portrait ? "portrait" : "landscape";
    }

    /**
     * Created by the engine on the first getIbeacons call and cached on this instance for later
     * calls.
     */
    private JsObjectAdapter<AsBeaconsManager> ibeacons;

    public JsObjectAdapter<AsBeaconsManager> getIbeacons() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        // If newObject throws one of the declared reflective exceptions, the field stays null, the
        // exception reaches the caller, and the next call tries again.
        if (ibeacons == null) {
            ibeacons = getJsEngine().newObject(AsBeaconsManager.class);
        }
        return ibeacons;
    }

    /**
     * Cached on this instance after the first getSharing call, as ibeacons is.
     */
    private JsObjectAdapter<AsSharing> sharing;

    public JsObjectAdapter<AsSharing> getSharing() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (sharing == null) {
            sharing = getJsEngine().newObject(AsSharing.class);
        }
        return sharing;
    }

    public String getId() {
        return PrireRoApplication.getInstance().getDeviceUdid();
    }

    public String getLocale() {
        return DeviceHelper.getSystemDefaultLocaleString();
    }

    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public String getModelCode() {
        // Returns Build.ID, the platform build identifier, not a model value.
        return Build.ID;
    }

    public String getModelName() {
        return DeviceHelper.getDeviceModelName();
    }

    public String getLanguage() {
        return DeviceHelper.getSystemIso639Language();
    }

    public String getType() {
        // Any device the application does not report as a tablet is called "phone".
        return PrireRoApplication.getInstance().isTablet() ? "tablet" : "phone";
    }

    public boolean getIsOnline() {
        return NetworkHelper.isOnline();
    }

    public boolean getIsIn24HourFormat() {
        // Follows the system 12/24-hour setting, read through the application context.
        return DateFormat.is24HourFormat(getApp());
    }

    public void checkFingerprintSupported(final AsFunction callback) {
        // Starts as the error message and is cleared only when the support check returns normally.
        // A SecurityException therefore sends this message with supported false, while other
        // exceptions are not caught here.
        String errorString = "Fingerprint permission required";
        boolean supported = false;

        try {
            supported = DeviceHelper.isFingerprintSupported(PrireRoApplication.getInstance());
            errorString = null;
        } catch (SecurityException e) {
            // ignored
        }

        executeFunctionOnCurrentEventLoop(callback, errorString, supported);
    }

    @SuppressLint("CheckResult")
    public void permissions(final Map request, @Nullable final AsFunction responseCallback) {

        // Captured now because the dialog button and the native permission callbacks run later,
        // off the script thread, and must post their answer back to this loop.
        final Scheduler appEventLoopScheduler = getCurrentJsEventLoopScheduler();

        // The map returns a response map when it can answer at once, or Unit.INSTANCE when
        // requestNativePermissions will answer later by calling responseCallback itself. The
        // filter drops Unit, so in that case this chain completes empty. An exception thrown in
        // the map reaches the observer as an error.
        Single.just(Unit.INSTANCE)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(object -> {
                    String type = CouchTyper.toString(request.get("permission_type"), "");
                    boolean requestIfNotGranted = CouchTyper.toBoolean(request.get("request_if_not_granted"), false);
                    Map<String, Object> response = new HashMap<>();

                    PermissionHelper.PermissionType permissionType = PermissionHelper.PermissionType.fromPrireRoPermissionString(type);

                    // A missing or unrecognized permission_type fails the chain with
                    // IllegalArgumentException before any status is read.
                    if (permissionType == PermissionHelper.PermissionType.UNDEFINED || type == null) {
                        throw new IllegalArgumentException("unknown permission_type");
                    }

                    String status = PermissionHelper.getPermissionStatus(permissionType);
                    response.put("status", status);

                    // An already granted permission is answered with only {"status": status}, and
                    // no request is made.
                    if ("granted".equalsIgnoreCase(status)) {
                        return response;
                    }

                    boolean neverAskAgain = PermissionHelper.neverAskAgain(permissionType);

                    // A declined permission that must not be asked again is answered with only its
                    // status, without a "never_ask_again" key.
                    if ("declined".equalsIgnoreCase(status) && neverAskAgain) {
                        return response;
                    }

                    // When request_if_not_granted is false, the answer is the current status and
                    // no request is made.
                    if (requestIfNotGranted) {
                        String descriptionText = (String) request.get("description_text");
                        // A non-empty description first shows a dialog on the current activity.
                        // The dialog cannot be cancelled, and its only button starts the native
                        // request. With no description, the request starts at once.
                        if (!Strings.isNullOrEmpty(descriptionText)) {
                            Context activityContext = getApp().getCurrentActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                            builder.setTitle("Permission request");
                            builder.setMessage(descriptionText);
                            builder.setCancelable(false);
                            builder.setPositiveButton("Continue", (dialog, which) ->
                                    requestNativePermissions(responseCallback, response, permissionType, appEventLoopScheduler));
                            builder.show();
                        } else {
                            requestNativePermissions(responseCallback, response, permissionType, appEventLoopScheduler);
                        }
                        return Unit.INSTANCE;
                    }
                    return response;
                })
                .filter(result -> result != Unit.INSTANCE)
                .observeOn(getCurrentJsEventLoopScheduler())
                .subscribe(toMaybeObserver(responseCallback));
    }

    /**
     * Asks PermissionHelper for the Android permissions of the type and fills in the same response
     * map built in permissions, overwriting its "status". Both outcomes call responseCallback with
     * null first and the response second, posted onto the captured script scheduler rather than
     * the thread PermissionHelper calls back on.
     */
    @SuppressLint("CheckResult")
    private void requestNativePermissions(@NonNull final AsFunction responseCallback, final Map<String, Object> response,
                                          PermissionHelper.PermissionType permissionType, final Scheduler appEventLoopScheduler) {
        PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
            @Override
            public void onGranted() {
                response.put("status", "granted");

                Single.just(response)
                        .subscribeOn(appEventLoopScheduler)
                        .subscribe(pass -> responseCallback.call(null, response));
            }

            @Override
            public void onDeclined(HashMap<Boolean, List<String>> permissionResponse) {
                response.put("status", "declined");
                // True when the list under key true is non-empty. For example {true: [p], false:
                // []} gives never_ask_again true, and an empty true-list gives false.
                response.put("never_ask_again", !permissionResponse.get(true).isEmpty());

                Single.just(response)
                        .subscribeOn(appEventLoopScheduler)
                        .subscribe(pass -> responseCallback.call(null, response));
            }
        }, permissionType.getAndroidPermissions());
    }

    /**
     * With either timestamp null, only the error string is triggered and the step manager is not
     * touched. Otherwise results arrive as trigger(null, value) and failures as trigger(message).
     */
    public void getSteps(@Nullable Double startTimeStamp, @Nullable Double endTimeStamp, @NotNull final AsFunction responseCallback) {
        final AsPendingFunction callback = toPendingFunction(responseCallback);
        if ((startTimeStamp == null) || (endTimeStamp == null)) {
            callback.trigger("StartTimeStamp or EndTimeStamp are NULL!");
        } else {
            // initialize step manager
            StepManagerImpl.INSTANCE.init(getApp().getCurrentActivity());
            StepManager.StepsManagerCallback stepsManagerCallback = new StepManager.StepsManagerCallback() {
                @Override
                public void onValueReady(@NotNull Object value) {
                    callback.trigger(null, value);
                }

                @Override
                public void onValueError(@org.jetbrains.annotations.Nullable String message) {
                    callback.trigger(message);
                }
            };

            // Timestamps are truncated toward zero when converted to long, so 1700000000.9 becomes
            // 1700000000.
            StepManagerImpl.INSTANCE.getNumberOfSteps(
                    getApp(),
                    Double.valueOf(startTimeStamp).longValue(),
                    Double.valueOf(endTimeStamp).longValue(),
                    stepsManagerCallback
            );
        }
    }

    /**
     * Mirrors getSteps for distance in meters, with the same null check, initialization and
     * callback shape.
     */
    public void getDistance(@Nullable Double startTimeStamp, @Nullable Double endTimeStamp, AsFunction responseCallback) {
        final AsPendingFunction callback = toPendingFunction(responseCallback);
        if ((startTimeStamp == null) || (endTimeStamp == null)) {
            callback.trigger("StartTimeStamp or EndTimeStamp are NULL!");
        } else {
            // initialize step manager
            StepManagerImpl.INSTANCE.init(getApp().getCurrentActivity());
            StepManager.StepsManagerCallback stepsManagerCallback = new StepManager.StepsManagerCallback() {
                @Override
                public void onValueReady(@NotNull final Object value) {
                    callback.trigger(null, value);
                }

                @Override
                public void onValueError(@org.jetbrains.annotations.Nullable String message) {
                    callback.trigger(message);
                }
            };

            // Unboxes the Double timestamps directly, with the same truncation as getSteps.
            StepManagerImpl.INSTANCE.getDistanceInMeters(
                    getApp(),
                    startTimeStamp.longValue(),
                    endTimeStamp.longValue(),
                    stepsManagerCallback
            );
        }
    }

    public void showOpenSourceLibraries() {
        new OpenSourceDialog().show();
    }

    public String getWebViewVersion() {
        // Returns whatever the application object reports; the WebView is not queried here.
        return getApp().getWebViewVersionFromPreferences();
    }

    public String getPlatform() {
        return "android";
    }
}
