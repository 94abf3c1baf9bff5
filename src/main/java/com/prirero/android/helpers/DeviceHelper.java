/*
 * Answers device, OS, locale and display questions for the rest of the app through static methods,
 * and wraps system services such as the keyboard, wake and Wi-Fi locks and the secure-window flag.
 * Most lookups query a system service or the package manager on each call. The application object
 * and display metrics are read once when the class initializes, and the dp helpers and resolution
 * and density methods depend on them. The three locale getters cache their results until
 * clearCachedValues resets them. DataLoadingLock acquires its locks when constructed and holds
 * them until releaseIfHeld is called.
 */
package com.prirero.android.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;

import java.util.List;
import java.util.Locale;

public class DeviceHelper {

    /**
     * Static initializers run in order, so this must stay above mDisplayMetrics, which reads it
     * during the same class initialization.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    /**
     * toString returns the readable label, so SMALL_TABLET prints as "Small Tablet".
     */
    public enum DeviceFormFactor {
        PHONE("Phone"),
        SMALL_TABLET("Small Tablet"),
        BIG_TABLET("Big Tablet");

        private final String value;
        DeviceFormFactor(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Converts dp to pixels using the display metrics captured at class load; with density 2.0, an
     * input of 16 gives 32.
     */
    public static float fromDensity (float density) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, density, mDisplayMetrics);
    }

    public static String getDeviceModelName() { return Build.MODEL; }
    public static String getDeviceManufacturer() { return Build.MANUFACTURER; }
    public static String getDeviceLongName(){ return getDeviceManufacturer() + " " + getDeviceModelName(); }

    /**
     * Uses the application object rather than a caller's context, so no Context parameter is
     * needed.
     */
    public static boolean isScreenOn() { return ((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).isScreenOn(); }

    @SuppressWarnings ("deprecation")
    public static boolean isBluetoothOn (Context ctx) {
        return ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled();
    }

    public static boolean hasCamera (Context ctx) {
        final PackageManager packageManager = ctx.getPackageManager();

        // Requires at least one camera id and also the FEATURE_CAMERA flag. A failed camera query
        // counts as zero cameras and yields false.
        if (numberOfCameras(ctx) > 0) {
            return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }

        return false;
    }

    public static int numberOfCameras (Context ctx) {
        CameraManager cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        int numberOfCameras = 0;

        // If the camera list cannot be read, the count stays 0, and hasCamera then reports no
        // camera.
        try {
            numberOfCameras = cameraManager.getCameraIdList().length;
        }
        catch (CameraAccessException e) {
            // Nothing would work better than just setting the default value receiving the exception.
        }

        return numberOfCameras;
    }

    public static boolean hasTelephony (Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasVoiceRecognition(Context ctx) {
        final PackageManager pm = ctx.getPackageManager();
        // Flags 0 means any activity that handles the speech recognition intent counts, and one
        // match is enough.
        final List<ResolveInfo> voiceActivity = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        return voiceActivity.size() != 0;
    }

    public static void showKeyboard(Context ctx, View v) {
        // A null context or view makes this a no-op.
        if (ctx != null && v != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED asks the input method to stay open until it is hidden explicitly.
            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
    }

    public static void hideKeyboard(Context ctx, View v) {
        if (ctx != null && v != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding goes through the view's window token, so the view should be attached to a
            // window.
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void forceHideKeyboard (Activity a) {
        forceHideKeyboard(a, false);
    }

    public static void forceHideKeyboard (Activity a, boolean removeFocus) {
        // With no focused view there is no window token to hide from, so the method returns
        // without doing anything.
        if (a == null || a.getCurrentFocus() == null) {
            return;
        }

        View v = a.getCurrentFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Clearing focus is optional; without it the focused field keeps its cursor after the
        // keyboard closes.
        if (removeFocus) {
            v.clearFocus();
        }
    }

    public static String getDeviceOrientationString() {
        // Any orientation value other than these three falls through to the "undefined" return
        // below.
        switch (mApp.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";

            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";

            case Configuration.ORIENTATION_UNDEFINED:
                return "undefined";
        }

        return "undefined";
    }

    public static DeviceFormFactor getDeviceFormFactor() {
        // Tablets are split by the small_tablet resource boolean, which resolves per device
        // configuration; anything not flagged as a tablet is a phone.
        if (mApp.isTablet()) {
            if (mApp.getResources().getBoolean(R.bool.small_tablet)) {
                return DeviceFormFactor.SMALL_TABLET;
            }

            return DeviceFormFactor.BIG_TABLET;
        }

        return DeviceFormFactor.PHONE;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static String getOsType() {
        return "android";
    }

    public static String getOsVersion() {
        // Only API levels 21 to 26 are mapped; for example SDK_INT 27 or 19 returns
        // "UNKNOWN_VERSION".
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.LOLLIPOP:
                return "5.0";
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                return "5.1";
            case Build.VERSION_CODES.M:
                return "6.0";
            case Build.VERSION_CODES.N:
                return "7.0";
            case Build.VERSION_CODES.N_MR1:
                return "7.1";
            case Build.VERSION_CODES.O:
                return "8.0";
        }

        return "UNKNOWN_VERSION";
    }

    public static String getOsCodename() {
        // Covers the same six API levels as getOsVersion, with the same fallback for any other
        // level.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.LOLLIPOP:
                return "LOLLIPOP";
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                return "LOLLIPOP_MR1";
            case Build.VERSION_CODES.M:
                return "MARSHMALLOW";
            case Build.VERSION_CODES.N:
                return "NOUGAT";
            case Build.VERSION_CODES.N_MR1:
                return "NOUGAT_MR1";
            case Build.VERSION_CODES.O:
                return "OREO";
        }

        return "UNKNOWN_CODENAME";
    }

    public static int getOsApi() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceResolution() {
        // Uses the metrics captured at class load, producing text such as "1080 X 1920".
        return mDisplayMetrics.widthPixels + " X " + mDisplayMetrics.heightPixels;
    }

    public static String getReadableDensity() {
        // Standard buckets map to their qualifier names; any other density is returned as its raw
        // number, for example 420 becomes "420".
        switch (mDisplayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";

            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";

            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";

            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";

            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";

            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";

            default:
                // Non standard (other than predefined) density value
                return String.valueOf(mDisplayMetrics.densityDpi);
        }
    }

    public static String getWebViewUserAgent(@NonNull Context ctx) {
        // A temporary WebView is built only to read its default user agent and is destroyed right
        // after, so this must run on a thread that may create WebViews.
        WebView wv = new WebView(ctx);
        WebSettings ws = wv.getSettings();

        String userAgent = ws.getUserAgentString();
        wv.destroy();
        return userAgent;
    }

    @TargetApi (23)
    public static boolean isFingerprintSupported(Context ctx) throws SecurityException {
        // The version check keeps the API 23 fingerprint calls off older devices, which always get
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fm = (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);

            if (fm != null) {
                return fm.isHardwareDetected();
            }
        }
        return false;
    }

    @TargetApi(23)
    public static boolean isDeviceSecure(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            // True when the device is protected by a PIN, pattern, password or locked SIM.
            return km.isDeviceSecure();
        }
        return false;
    }

    /*
        convert some legacy ISO 639 codes to the current ones
     */
    public static String convertNewIsoCodes (final String origString) {

        // The code is lowercased with the default locale before matching, so "IW" becomes "iw" and
        // then "he"; unknown codes such as "EN" come back lowercased as "en". A null input throws
        // NullPointerException.
        final String lowerCased = origString.toLowerCase().intern();

        switch (lowerCased) {
            case "in": return "id";
            case "iw": return "he";
            case "ji": return "yi";
            default: return lowerCased;
        }

    }

    public static String getSystemDefaultLanguage() { return getSystemDefaultLocale().getLanguage(); }

    /**
     * Once cached, the locale ignores later changes to the default locale until clearCachedValues
     * runs.
     */
    private static Locale locale = null;
    public static Locale getSystemDefaultLocale() {
        if (locale == null) {
            locale =  Locale.getDefault();
        }
        return locale;
    }

    private static String localeString = null;
    /**
     * Holds the same converted language code as getSystemIso639Language, but in its own cache
     * field.
     */
    public static String getSystemDefaultLocaleString() {
        if(localeString == null) {
            localeString = getSystemIso639Language();
        }
        return localeString;
    }

    private static String languageNewIsoCode = null;
    public static String getSystemIso639Language() {
        if (languageNewIsoCode == null) {
            languageNewIsoCode = convertNewIsoCodes(getSystemDefaultLocale().getLanguage());
        }
        return languageNewIsoCode;
    }

    /**
     * Resets all three caches so the next getter calls read the current default locale again.
     */
    public static void clearCachedValues() {
        languageNewIsoCode = null;
        locale = null;
        localeString = null;
    }

    public static DataLoadingLock getLock(Context context, String tag) {
        return new DataLoadingLock(context, tag);
    }

    /**
     *  Lock device to keep wake lock and Wi-Fi on
     *  Make sure that you release lock on each app relaunch
     */
    public static class DataLoadingLock {

        private final PowerManager.WakeLock eventLoadingWakeLock;
        private final WifiManager.WifiLock eventLoadingWiFiLock;

        /**
         * Both locks are acquired here without a timeout, and their tags get suffixes, so a tag of
         * "Sync" gives "SyncWakeLock" and "SyncWiFiLock". The Wi-Fi service is taken from the
         * application context.
         */
        private DataLoadingLock(Context context, String tag) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            eventLoadingWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag + "WakeLock");
            eventLoadingWakeLock.acquire();

            Context applicationContext = context.getApplicationContext();
            WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            eventLoadingWiFiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag + "WiFiLock");
            eventLoadingWiFiLock.acquire();
        }

        /**
         * Each object acquires each lock once, so the isHeld checks stop a second call from
         * releasing a lock it no longer holds.
         */
        public void releaseIfHeld() {
            if (eventLoadingWakeLock.isHeld()) {
                eventLoadingWakeLock.release();
            }
            if (eventLoadingWiFiLock.isHeld()) {
                eventLoadingWiFiLock.release();
            }
        }

    }

    public static boolean supportsSendTo(Context ctx) {
        // True when any activity can handle a bare ACTION_SENDTO intent with no data URI.
        return !ctx.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SENDTO), 0).isEmpty();
    }

    /**
     * Read once from the application resources, so fromDensity, toDensity, getDeviceResolution and
     * getReadableDensity all share this snapshot.
     */
    public static final DisplayMetrics mDisplayMetrics = mApp.getApplicationContext().getResources().getDisplayMetrics();
    public static final float mDensity = mDisplayMetrics.density;

    /**
     * Multiplies by the density captured at class load; with density 3.0, 10 dp gives 30 pixels,
     * matching fromDensity.
     */
    public static float toDensity(float dp) { return dp * mDensity; }

    public static int getScreenWidth(Activity activity) {
        // Fills fresh metrics from this activity's display on each call, unlike the shared
        // mDisplayMetrics snapshot.
        DisplayMetrics displayMetrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }

    /**
     * Makes it impossible to take screenshots and record screen(shows black screen without any error)
     */
    public static void disableScreenshot(@Nullable Activity activity) {
        if (activity != null) {
            // Applying FLAG_SECURE to the window hides it from screenshots and recordings; a null
            // activity is ignored.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
