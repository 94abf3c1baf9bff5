/*
 * Requests Android runtime permissions through the current activity, reports what the user
 * decided, and maps the app's own permission names onto Android ones. ensurePermissions asks
 * through RxPermissions, stores a per-permission ask count in default shared preferences, and
 * calls back once every answer is in. wasPermissionAsked reads that count, which lets
 * getPermissionStatus and neverAskAgain tell a permission that was never asked apart from one the
 * user turned down. PermissionType links each name such as "camera" to the Android permissions it
 * needs, and fromPrireRoPermissionString resolves incoming names to it.
 */
package com.prirero.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.prirero.android.PrireRoApplication;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class PermissionHelper {

    /**
     * Status strings returned by getPermissionStatus, also used as the keys of its internal result
     * map.
     */
    public static final String PERMISSION_GRANTED = "granted";
    public static final String PERMISSION_DECLINED = "declined";
    public static final String PERMISSION_UNKNOWN = "unknown";
    /**
     * Taken when the class loads; its current activity hosts every request and rationale check.
     */
    private static final PrireRoApplication app = PrireRoApplication.getInstance();

    /**
     * Duplicates collapse in the LinkedHashSet, so asking for CAMERA, CAMERA, RECORD_AUDIO waits
     * for two answers, not three. In the results map, true holds permissions denied for good,
     * which can only be changed in the app settings, and false holds ones that may be asked again;
     * granted ones are kept apart. The callback fires once, after the last answer, and is skipped
     * when null.
     */
    @SuppressLint("CheckResult")
    public static void ensurePermissions(PermissionRequestCallback callback, @NonNull String... permissions) {
        Set<String> permissionsSet = new LinkedHashSet<>(Arrays.asList(permissions));
        Set<String> granted = new LinkedHashSet<>();
        HashMap<Boolean, List<String>> results = new HashMap<>();
            results.put(true, new ArrayList<>());
            results.put(false, new ArrayList<>());
        RxPermissions rxPermissions = new RxPermissions(app.getCurrentActivity());

        // An array so the lambda can increment it; counts the answers received so far.
        final int[] i = {0};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        rxPermissions
                .requestEach(permissionsSet.toArray(new String[permissionsSet.size()]))
                .subscribe(permission -> {
                    if (permission.granted) {
                        granted.add(permission.name);
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        // Denied permission without ask never again
                        results.get(false).add(permission.name);
                    } else {
                        // Denied permission with ask never again
                        // Need to go to the settings
                        results.get(true).add(permission.name);
                    }

                    i[0]++;
                    // Every answer, granted or not, raises the stored ask count that
                    // wasPermissionAsked reads later.
                    prefs.edit().putInt(permission.name, prefs.getInt(permission.name, 0) + 1).apply();
                    if(i[0] == permissionsSet.size() && callback != null) {
                        // For two permissions with one granted and one denied for good, onDeclined
                        // gets {true=[that one], false=[]}.
                        if (granted.size() == permissionsSet.size()) {
                            // All requested permissions are granted
                            callback.onGranted();
                        } else {
                            // At least one permission is denied
                            callback.onDeclined(results);
                        }
                    }
                }, Timber::e);
    }

    public static void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", app.getPackageName(), null);
        intent.setData(uri);
        // request code for the app settings screen
        app.getCurrentActivity().startActivityForResult(intent, 27083);
    }

    /**
     * Contacts, calendar and user id report granted without any check, and notifications follow
     * the system notification setting. For other types, each Android permission is sorted into
     * granted, unknown (not granted and never asked) or declined (not granted but asked before).
     * Example for CAMERA: camera granted, storage asked and refused, and audio never asked gives
     * unknown, because unknown outranks declined.
     */
    public static String getPermissionStatus(PermissionType permissionType) {
        String status = PERMISSION_DECLINED;
        switch (permissionType) {
            case CONTACTS:
            case CALENDAR:
            case USER_ID:
                status = PERMISSION_GRANTED;
                break;
            case NOTIFICATIONS:
                status = areNotificationsEnabled(app);
                break;

            default: {
                RxPermissions rxPermissions = new RxPermissions(app.getCurrentActivity());
                String[] androidPermissions = permissionType.getAndroidPermissions();
                Map<String, List<String>> results = new HashMap<>();
                    results.put(PERMISSION_GRANTED, new ArrayList<>());
                    results.put(PERMISSION_UNKNOWN, new ArrayList<>());
                    results.put(PERMISSION_DECLINED, new ArrayList<>());

                for (String androidPermission : androidPermissions) {
                    if (!rxPermissions.isGranted(androidPermission)) {
                        if (wasPermissionAsked(androidPermission)) {
                            results.get(PERMISSION_DECLINED).add(androidPermission);
                        } else {
                            results.get(PERMISSION_UNKNOWN).add(androidPermission);
                        }
                    } else {
                        results.get(PERMISSION_GRANTED).add(androidPermission);
                    }
                }

                // A type with no Android permissions, such as UNDEFINED, meets 0 == 0 here and
                // reports granted.
                if (results.get(PERMISSION_GRANTED).size() == permissionType.getAndroidPermissions().length) {
                    status = PERMISSION_GRANTED;
                } else if (!results.get(PERMISSION_UNKNOWN).isEmpty()) {
                    status = PERMISSION_UNKNOWN;
                }
                break;
            }
        }
        return status;
    }

    private static String areNotificationsEnabled(Context ctx) {
        if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
            return PERMISSION_GRANTED;
        } else {
            return PERMISSION_DECLINED;
        }
    }

    /**
     * Android shows no rationale both before the first request and after a permanent denial, so
     * the stored ask count separates the two cases. Only the first permission without a rationale
     * decides the result; if every permission still shows a rationale, the answer is false.
     */
    public static boolean neverAskAgain(PermissionType permission) {
        for (String s : permission.androidPermissions) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(app.getCurrentActivity(), s)) {
                return wasPermissionAsked(s);
            }
        }

        return false;
    }

    /**
     * Reads the count written by ensurePermissions; a permission never requested through it reads
     * 0 and counts as not asked.
     */
    private static boolean wasPermissionAsked(String permission) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        return prefs.getInt(permission, 0) != 0;
    }

    /**
     * For an undefined type the message says so; otherwise it names the type and tells the script
     * to request it first, e.g. 'camera' permission is not granted.
     */
    public static String getPermissionNotGrantedErrorMessage(PermissionType permissionType) {
        if (permissionType == PermissionType.UNDEFINED) {
            return "You're requesting an undefined permission type.";
        } else {
            return "'" + permissionType.prireroPermission + "' permission is not granted. "
                    + "Please call ctx.device.permissions with 'permission_type' = '" + permissionType.prireroPermission + "' before trying to access this API.";
        }
    }

    /**
     * Types without Android permissions are handled separately in getPermissionStatus rather than
     * checked with the system.
     */
    public enum PermissionType {
        LOCATION("location", ACCESS_FINE_LOCATION),
        CAMERA("camera", Manifest.permission.CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO),
        VIDEO("video", Manifest.permission.CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO),
        MICROPHONE("microphone", RECORD_AUDIO),
        BLUETOOTH("bluetooth", Manifest.permission.BLUETOOTH),
        FILES("files", READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
        USER_ID("user_identification"),
        CALENDAR("calendar"),
        CONTACTS("contacts"),
        NOTIFICATIONS("notifications"),
        UNDEFINED("");

        private final String prireroPermission;
        private final String[] androidPermissions;

        PermissionType(String prireroPermission, String... androidPermissions) {
            this.prireroPermission = prireroPermission;
            this.androidPermissions = androidPermissions;
        }

        @Nullable
        public String[] getAndroidPermissions() {
            return androidPermissions;
        }

        /**
         * Matches ignoring case, so 'Camera' gives CAMERA; null and any unmatched name give
         * UNDEFINED.
         */
        public static PermissionType fromPrireRoPermissionString(String permissionType) {
            if(permissionType == null) {
                return UNDEFINED;
            }

            for (PermissionType permission : values()) {
                if (permission.prireroPermission.equalsIgnoreCase(permissionType)) {
                    return permission;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * onDeclined receives the map built by ensurePermissions: true for permissions denied for
     * good, false for ones that can be asked again.
     */
    public interface PermissionRequestCallback {
        void onGranted();
        void onDeclined(HashMap<Boolean, List<String>> results);
    }
}
