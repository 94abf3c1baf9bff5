/*
 * Builds a snapshot of the device, the app and the active event, and stores it as a document in
 * that event's database from a background task. updateDeviceStatusDocument returns at once when no
 * event is active. Otherwise the task's doInBackground gathers memory, battery, network, locale
 * and permission values into a fresh DeviceStatus and passes it to the event database's create. If
 * the task fails, onError logs a warning. Two private helpers turn BatteryManager integer codes
 * into lowercase labels, and every field is written under its own name as the JSON key.
 */
package com.prirero.android.models;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ExternalStorageHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.utils.AndroidUDID;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DeviceStatus extends PrireRoDocument {

    /**
     * Log tag for the warning written in onError.
     */
    protected static final String TAG = DeviceStatus.class.getSimpleName();

    private static final long serialVersionUID = -5548696579494224177L;

    @JsonProperty
    String activated_pid;

    @JsonProperty
    String app_bundle;

    @JsonProperty
    String app_theme;


    @JsonProperty
    String app_version;

    @JsonProperty
    String android_gcm_token;

    @JsonProperty
    double battery = 0d;

    /**
     * device_type, fp_type and fp_xrepl keep these defaults in every stored snapshot, because
     * updateDeviceStatusDocument never assigns them.
     */
    @JsonProperty
    String device_type = "POD";

    @JsonProperty
    String fp_type = "device_status";

    @JsonProperty
    String charge_state;

    @JsonProperty
    String currentnodeinstance;

    @JsonProperty
    String device;

    @JsonProperty
    String device_id;

    @JsonProperty
    String device_serial;

    @JsonProperty
    String eid;

    /**
     * Filled from ActivityManager.MemoryInfo.availMem, which is a byte count.
     */
    @JsonProperty
    long free_mem;

    @JsonProperty
    long free_disk;

    @JsonProperty
    public String ip_address;

    @JsonProperty
    public String platform;

    @JsonProperty
    String platform_version;

    @JsonProperty
    String plugged_state;

    /**
     * Whole seconds since the epoch, not milliseconds.
     */
    @JsonProperty
    long timestamp;

    /**
     * Stored without colons, and as an empty string when no address is available.
     */
    @JsonProperty
    String wifi_mac_address;

    @JsonProperty
    String event_uuid;

    @JsonProperty
    String fp_owner;

    @JsonProperty
    String fp_xrepl = "nodev";

    @JsonProperty
    String app_build_date;

    @JsonProperty
    String app_build_commit;

    /**
     * Boxed so that it stays null unless the location permission was requested earlier.
     */
    @JsonProperty
    Boolean beacons_permission_granted;


    @JsonProperty
    public String system_locale;

    @JsonProperty
    public String system_language;


    /**
     * Captures the active event on the calling thread, then collects and writes the status off
     * that thread. Each call creates one new document and never updates an earlier one.
     */
    public static void updateDeviceStatusDocument() {

        final PrireRoApplication app = PrireRoApplication.getInstance();
        final PrireRoEvent activeEvent = app.getActiveEvent();

        // With no active event there is no database to write to, so no task is started.
        if (activeEvent == null) {
            return;
        }

        new SimpleTask() {
            @Override
            protected void doInBackground() throws IOException {

                // Read memory free space
                ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);

                // Read before the document is built so that it can be rounded further down.
                double batteryLevel = app.getBatteryLevel();

                DeviceStatus deviceStatus = new DeviceStatus();

                // The person id fills both activated_pid and fp_owner.
                deviceStatus.activated_pid = activeEvent.getPersonId();
                deviceStatus.app_bundle = app.getPackageName();
                deviceStatus.app_build_commit = app.getAppCommit();
                deviceStatus.app_build_date = app.getAppBuildDate();
                deviceStatus.app_theme = app.getAppBranding();

                deviceStatus.app_version = AppHelper.INSTANCE.getAppVersion();
                deviceStatus.android_gcm_token = app.getGcmRegistrationToken();

                // Round the battery level to two decimals
                deviceStatus.battery = (double) Math.round(batteryLevel * 100) / 100;

                deviceStatus.charge_state = stringifyBatteryStatus(app.getBatteryStatus());
                deviceStatus.currentnodeinstance = activeEvent.getNodeUrl();
                deviceStatus.device = DeviceHelper.getDeviceModelName();
                deviceStatus.device_id = AndroidUDID.getUdid();
                deviceStatus.device_serial = android.os.Build.SERIAL;
                deviceStatus.eid = activeEvent.getEventId();
                deviceStatus.free_mem = memoryInfo.availMem;
                deviceStatus.free_disk = ExternalStorageHelper.getFreeMemory();

                deviceStatus.ip_address = NetworkHelper.getIpAddress();
                deviceStatus.platform = "Android";
                // The API level is stored as a decimal string, for example "28".
                deviceStatus.platform_version = String.valueOf(android.os.Build.VERSION.SDK_INT);
                deviceStatus.plugged_state = stringifyBatteryPlugged(app.getBatteryPlugged());

                deviceStatus.system_language = DeviceHelper.getSystemIso639Language();
                deviceStatus.system_locale = DeviceHelper.getSystemDefaultLocaleString();

                // The value is truncated, not rounded. For example, 1500000000999 ms becomes
                // 1500000000 s.
                deviceStatus.timestamp = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
                // nullToEmpty keeps replace from being called on null. For example,
                // 00:11:22:33:44:55 becomes 001122334455.
                deviceStatus.wifi_mac_address = Strings.nullToEmpty(NetworkHelper.getWifiMacAddress()).replace(":", "");

                deviceStatus.event_uuid = activeEvent.getActivationUuid();
                deviceStatus.fp_owner = activeEvent.getPersonId();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
                // The flag defaults to false when the preference has never been written.
                boolean locationPermissionRequested = sharedPref.getBoolean("location_permission_requested", false);
                // Beacon permission shall be updated only if it was requested.
                if (locationPermissionRequested) {
                    // The beacon flag reports whether coarse location access is currently held.
                    deviceStatus.beacons_permission_granted = AppHelper.INSTANCE.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                }

                // Any exception thrown here ends the task before anything is stored. The onError
                // below only logs it, and nothing here retries.
                activeEvent.getEventDatabase().create(deviceStatus);
            }

            @Override
            protected void onError(Throwable e) {
                PrireRoLog.w(TAG, "Failed to update device status", e);
            }
        }.executeForCbl();
    }

    /**
     * Only the AC and USB codes get their own labels. Any other code, such as 0, falls to
     * "unplugged".
     */
    private static String stringifyBatteryPlugged(int batteryPlugged) {
        String state;

        switch (batteryPlugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                state = "ac";
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                state = "usb";
                break;

            default:
                state = "unplugged";
                break;
        }

        return state;
    }

    /**
     * Maps the four known BatteryManager status codes to labels, and any other code to "unknown".
     */
    private static String stringifyBatteryStatus(int status) {
        String state;

        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                state = "charging";
                break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                state = "discharging";
                break;

            case BatteryManager.BATTERY_STATUS_FULL:
                state = "full";
                break;

            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                state = "notcharging";
                break;

            default:
                state = "unknown";
                break;
        }

        return state;
    }

}
