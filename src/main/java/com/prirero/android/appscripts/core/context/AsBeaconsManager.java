/*
 * Gives scripts control over beacon scanning. It builds radar and virtual-beacon objects through
 * the JS engine, starts and stops the beacon dispatcher service through ServiceManager, and sends
 * service and Bluetooth events back to script callbacks. The callbacks live in static fields, so
 * every instance shares them and each new registration replaces the last. initialize and shutdown
 * store their callback before acting: it fires at once with a reason string, or later when the
 * service calls the static on* hooks. A receiver registered in the class initializer turns
 * Bluetooth on/off broadcasts into onDetectionEnabled and onDetectionDisabled.
 */
package com.prirero.android.appscripts.core.context;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.JsObjectAdapter;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction;
import com.prirero.android.appscripts.core.model.AsRadar;
import com.prirero.android.appscripts.core.model.AsVirtualBeacon;
import com.prirero.android.dialogs.YesNoDialog;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.services.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import timber.log.Timber;

public class AsBeaconsManager extends JsAwareObject {

	private static final long serialVersionUID = 4082151933218813329L;

	private static AsPendingFunction mDetectionEnabledFunction;
	private static AsPendingFunction mDetectionDisabledFunction;

	private static AsPendingFunction mOnInitializeFunction;
	private static AsPendingFunction mOnShutdownFunction;

	/**
	 * Set once the permission explanation broadcast has gone out. While it is true, a later
	 * initialize that reaches the rationale check is rejected unless params has force_bluetooth
	 * true. Being static, it lasts across instances, and clearListeners does not reset it.
	 */
	private static boolean alreadyAsked = false;

	private static BroadcastReceiver bluetoothOnOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields ERROR, which matches no case and is ignored, as are the
				// transitional states such as STATE_TURNING_ON.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_ON:
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
						// STATE_ON notifies only while the beacons_scanning preference is true
						// (absent counts as true), so turning Bluetooth on after the user disabled
						// scanning stays silent; STATE_OFF always notifies.
						if (prefs.getBoolean("beacons_scanning", true)) {
							Timber.w("Bluetooth tuned ON: notifying JS via .onDetectionDisabled()");
							onDetectionEnabled();
						} else {
							Timber.w("Beacons scanning forbidden: doing nothing");
						}
						break;
					case BluetoothAdapter.STATE_OFF:
						Timber.w("Bluetooth tuned OFF: notifying JS via .onDetectionDisabled()");
						onDetectionDisabled();
						break;
				}
			}
		}
	};

	static {
		// Runs once, when the class is first used, and registers on the application context rather
		// than any activity.
		PrireRoApplication.getInstance().registerReceiver(bluetoothOnOffReceiver,
				new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	private ServiceManager getSmgr() {
		return ServiceManager.getInstance();
	}

	public JsObjectAdapter<AsRadar> createRadar(@Nullable Map radarData) throws IllegalAccessException, InstantiationException, InvocationTargetException {

		// Values are cast directly, so a script passing a non-String id or uuid, or a non-Boolean
		// shouldMonitorBTLE, gets a ClassCastException; a missing shouldMonitorBTLE is passed on
		// as null.
		String trackedRegionId = (String) radarData.get("id");
		String trackedRegionUuid = (String) radarData.get("uuid");
		Boolean shouldMonitorBTLE = (Boolean) radarData.get("shouldMonitorBTLE");

		JsObjectAdapter<AsRadar> asRadarAdapter = getJsEngine().newObject(AsRadar.class);
		asRadarAdapter.getAdaptee().initializeTrackedRegion(trackedRegionId, trackedRegionUuid, shouldMonitorBTLE);

		return asRadarAdapter;
	}

	@NonNull
	public JsObjectAdapter<AsVirtualBeacon> createVirtualBeacon(@Nullable Map virtualBeaconData) throws IllegalAccessException,
			InstantiationException, InvocationTargetException {

		// Both verifications throw VerifyException, so a missing map or a missing useBTLE flag
		// fails before any object is created.
		Verify.verifyNotNull(virtualBeaconData, "virtualBeaconData is NULL!");

		String identifier = (String) virtualBeaconData.get("identifier");
		String uuid = (String) virtualBeaconData.get("uuid");
		Boolean advertiseBTLE = (Boolean) virtualBeaconData.get("useBTLE");

		Verify.verifyNotNull(advertiseBTLE, "useBTLE is NULL!");

		JsObjectAdapter<AsVirtualBeacon> asBeaconAdapter = getJsEngine().newObject(AsVirtualBeacon.class);
		AsVirtualBeacon jvb = asBeaconAdapter.getAdaptee();
		jvb.initialize(identifier, uuid);
		if (advertiseBTLE) {
			jvb.advertiseWithBle();
		} else {
			// Absent major or minor defaults to 0; present values must be Integer for the cast.
			// They are passed on as strings, e.g. major 3 becomes "3".
			int major = virtualBeaconData.get("major") != null ? (Integer) virtualBeaconData.get("major") : 0;
			int minor = virtualBeaconData.get("minor") != null ? (Integer) virtualBeaconData.get("minor") : 0;
			jvb.advertiseWithBeacon();
			jvb.setMajor(String.valueOf(major));
			jvb.setMinor(String.valueOf(minor));
		}
		return asBeaconAdapter;
	}

	public void removeRadar(@Nullable JsObjectAdapter<AsRadar> adapter) {
		// Listeners are detached first, then the radar is stopped.
		AsRadar radar = adapter.getAdaptee();
		radar.removeAllEventListeners();
		radar.stop();
	}

	public void stopVirtualBeacon(@Nullable JsObjectAdapter<AsVirtualBeacon> adapter) {
		adapter.getAdaptee().stop();
	}

	public void initialize(@Nullable Map params, @NonNull AsFunction callback) {

		if (callback == null) {
			Timber.e("Unable to perform ctx.event.ibeacons.initialize() : call-back function is missing");
		}

		// Stored before any check so that both the immediate rejections below and the later
		// service hooks reach the same callback.
		mOnInitializeFunction = toPendingFunction(callback);

		// A running dispatcher is not restarted; the script just gets "Already initialized".
		if (getSmgr().isBeaconsDispatcherStarted()) {
			mOnInitializeFunction.trigger("Already initialized");
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApp());
		boolean beaconsScanningEnabledByUser = prefs.getBoolean("beacons_scanning", true);

		if (!beaconsScanningEnabledByUser) {
			mOnInitializeFunction.trigger("Disabled by user settings.");
			return;
		} else {
			boolean beaconScanningInBackgroundEnabledByUser = prefs.getBoolean("beacons_background_scanning", true);
			// The background preference matters only while ServiceManager reports the app as
			// sleeping.
			if (getSmgr().isSleeping() && !beaconScanningInBackgroundEnabledByUser) {
				mOnInitializeFunction.trigger("Disabled by user settings in background.");
				return;
			}
		}

		if (!DeviceHelper.isBluetoothOn(getApp())) {
			mOnInitializeFunction.trigger("Bluetooth is off. It's required.");
			return;
		}

		// Marshmallow and later need the runtime coarse-location permission; older versions
		// instead ask the user through a yes/no dialog.
		if (DeviceHelper.isMarshmallow()) {
			boolean locationPermissionAvailable = AppHelper.INSTANCE.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
			if (!locationPermissionAvailable) {
				boolean locationPermissionRequestedOnce = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance())
						.getBoolean("location_permission_requested", false);
				if (locationPermissionRequestedOnce) {
					boolean needToShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
							getApp().getCurrentActivity(),
							android.Manifest.permission.ACCESS_COARSE_LOCATION);
					if (!needToShowRequestPermissionRationale) {
						// user just rejected the permissions and checked the ignore flag
						mOnInitializeFunction.trigger("User doesn't want to ever accept location permissions");
						return;
					} else if (alreadyAsked && (params == null || !CouchTyper.toBoolean(params.get("force_bluetooth"), false))) {
						// Reject start this time
						mOnInitializeFunction.trigger("Already asked for permissions and force_bluetooth is false.");
						return;
					}
					// otherwise allow to reopen permissions dialog.
				}

				// Asking for the permission requires script-supplied dialog text; without a
				// non-empty explanation_dialog map the call fails instead of prompting.
				Map explanationDialogMap = params != null ? CouchTyper.toMap(params.get("explanation_dialog")) : null;
				if (explanationDialogMap == null || explanationDialogMap.isEmpty()) {
					mOnInitializeFunction.trigger("explanation_dialog is missing");
					return;
				}

				// The permission request and service start are delegated via local broadcast, so
				// no result is reported here; the stored callback waits for
				// onBeaconServiceFullyInitialized or onInitializationError.
				Intent intent = new Intent("com.prirero.android.RequestPermissionsAndStartBeaconServiceReceiver.START_BEACON_SERVICE");
				intent.putExtra("title", org.mozilla.javascript.Context.toString(explanationDialogMap.get("title")));
				intent.putExtra("message", org.mozilla.javascript.Context.toString(explanationDialogMap.get("message")));
				LocalBroadcastManager.getInstance(getApp()).sendBroadcast(intent);
				alreadyAsked = true;
			} else {
				// Permission already held, so the service starts directly and completion arrives
				// through the static hooks.
				getSmgr().startBeaconsDispatcherService();
			}

		} else {
			// The check above already returned when this preference was false, so here it is
			// either true or never written. The false default means only the never-written case
			// shows the dialog.
			boolean alreadyApprovedToStartBluetooth = prefs.getBoolean("beacons_scanning", false);
			if (alreadyApprovedToStartBluetooth) {
				getSmgr().startBeaconsDispatcherService();
			} else {
				Map nativeDialogMap = params != null ? CouchTyper.toMap(params.get("enable_bluetooth_dialog")) : null;
				if (nativeDialogMap == null || nativeDialogMap.isEmpty()) {
					mOnInitializeFunction.trigger("enable_bluetooth_dialog is missing");
					return;
				}
				String title = CouchTyper.toString(nativeDialogMap.get("title"));
				String message = CouchTyper.toString(nativeDialogMap.get("message"));

				// Yes starts the service and stores true, so the next initialize starts it without
				// a dialog. No stores false, so the next initialize stops at "Disabled by user
				// settings."
				DialogInterface.OnClickListener onYesClickListener =
						(dialog, which) -> {
							getSmgr().startBeaconsDispatcherService();
							prefs.edit().putBoolean("beacons_scanning", true).apply();
						};

				DialogInterface.OnClickListener onNoClickListener =
						(dialog, which) -> {
							mOnInitializeFunction.trigger("Rejected by user settings.");
							prefs.edit().putBoolean("beacons_scanning", false).apply();
						};

				new YesNoDialog().showSelf(title, message, onYesClickListener, onNoClickListener);
			}
		}

	}

	public void shutdown(@NonNull AsFunction callback)  {
		mOnShutdownFunction = toPendingFunction(callback);
		// An already stopped dispatcher is reported at once; otherwise the result comes later
		// through onBeaconServiceReleased or onShutdownError.
		if (getSmgr().isBeaconsDispatcherStopped()) {
			mOnShutdownFunction.trigger("Already shutdown");
		} else {
			getSmgr().stopBeaconsDispatcherService();
		}
	}

	public void setDetectionEnabledListener(@NonNull AsFunction callback) {
		mDetectionEnabledFunction = toPendingFunction(callback);
	}

	public void setDetectionDisabledListener(@NonNull AsFunction callback) {
		mDetectionDisabledFunction = toPendingFunction(callback);
	}


	/**
	 * Called from outside the script side; each hook is a no-op when no callback is stored.
	 * Success triggers with no argument, while failures and rejections pass their details as the
	 * first argument.
	 */
	public static void onBeaconServiceFullyInitialized() {
		if (mOnInitializeFunction != null) {
			mOnInitializeFunction.trigger();
		}
	}

	public static void onInitializationError(Object errorDetails) {
		if (mOnInitializeFunction != null) {
			mOnInitializeFunction.trigger(errorDetails);
		}
	}

	public static void onBeaconServiceReleased() {
		if (mOnShutdownFunction != null) {
			mOnShutdownFunction.trigger();
		}
	}

	public static void onShutdownError(Object errorDetails) {
		if (mOnShutdownFunction != null) {
			mOnShutdownFunction.trigger(errorDetails);
		}
	}

	public static void onDetectionEnabled() {
		if (mDetectionEnabledFunction != null) {
			mDetectionEnabledFunction.trigger();
		}
	}

	public static void onDetectionDisabled() {
		if (mDetectionDisabledFunction != null) {
			mDetectionDisabledFunction.trigger();
		}
	}

	/**
	 * Drops all four stored callbacks, so later service events reach no script until new ones are
	 * registered.
	 */
	public static void clearListeners() {
		mOnInitializeFunction = null;
		mOnShutdownFunction = null;

		mDetectionEnabledFunction = null;
		mDetectionDisabledFunction = null;
	}
}
