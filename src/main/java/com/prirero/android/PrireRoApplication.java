/*
 * Keeps the process-wide state that the rest of the app reads through the static getInstance.
 * attachBaseContext publishes the instance. onCreate then sets up the reporters and a chained
 * crash handler, the log preferences, the translations, any saved directory-service override,
 * injection, the HTTP client, the image loader and the app lock, and registers ActivityTracker.
 * ActivityTracker keeps the current activity in a weak reference and counts started activities for
 * isVisible and the script helpers. The Couchbase manager, device server, manifest and bundled
 * translations are built lazily in synchronized getters, while battery values are read from the
 * sticky battery broadcast on each call.
 */
package com.prirero.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebSettings;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.fasterxml.jackson.core.type.TypeReference;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.di.DaggerAppComponent;
import com.prirero.android.fragments.SpotManNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.reporting.reporter.SentryAndroidReporter;
import com.prirero.android.reporting.reporter.SentryAppScriptsReporter;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasActivityInjector;
import okhttp3.OkHttpClient;

/**
 * The application (the manifest's {@code android:name}). Its instance is published before any
 * other class of the app can read it: many of them keep it in static finals at class-load time.
 * It holds the app-wide state: the active event, the device and remote servers, the shared HTTP
 * client, the bundled translations, the reporters and the activity in the foreground.
 */
public class PrireRoApplication extends Application implements HasActivityInjector {
    private static final String TAG = PrireRoApplication.class.getSimpleName();
    /**
     * Host given to the device server in getDeviceServer, together with port -1.
     */
    private static final String DEVICE_DB_HOST = "0.0.0.0";

    /**
     * Assigned only in attachBaseContext and never cleared; null before that call.
     */
    private static PrireRoApplication instance;

    /**
     * Filled by PrireRoApplication_MembersInjector during the injection in onCreate; it is
     * package-private so that class can assign it.
     */
    @Inject
    DispatchingAndroidInjector<Activity> dispatchingAndroidInjector;

    private PrireRoEvent activeEvent;
    private Manager couchbaseManager;
    private PrireRoServer deviceServer;
    private PrireRoServer remoteServer;
    private OkHttpClient httpClient;
    private Map<String, Object> bundledTrDocument;
    private Map<String, Object> appManifest;
    private SentryAndroidReporter androidReporter;
    private SentryAppScriptsReporter appScriptsReporter;
    /**
     * Mutable and returned as is by getAllNavs, so every caller reads and changes this same map.
     */
    private final Map<String, Map<String, Object>> allNavs = new HashMap<>();
    private String lastNavFragmentUri;
    private String lastRestoredNavFragmentUri;
    /**
     * Weak references let the fragment and the activity be garbage-collected; their getters then
     * return null.
     */
    private WeakReference<SpotManNavFragment> spotManNavFragment = new WeakReference<>(null);
    private WeakReference<FragmentActivity> currentActivity = new WeakReference<>(null);
    /**
     * ActivityTracker increments this on each activity start and decrements it on each stop; above
     * zero means at least one activity is started.
     */
    private int startedActivities;
    private String gcmRegistrationToken;
    private boolean accessDiagnosticScreen;

    public static PrireRoApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before any content provider is created and before onCreate, so
        // the instance is readable earlier than if it were set in onCreate.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String dsn = getString(R.string.sentry_dsn);
        androidReporter = new SentryAndroidReporter(dsn);
        appScriptsReporter = new SentryAppScriptsReporter(dsn);
        final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is kept and called after the crash report, so the usual
        // crash handling still follows; when none was set, the report is all that happens.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            ReportingUtils.reportAppCrash(e);
            if (systemHandler != null) {
                systemHandler.uncaughtException(thread, e);
            }
        });
        PrireRoLog.setUpLogsPreferences();
        // The translations are there from the start: screens read TrHelper.instance directly.
        com.prirero.android.helpers.TrHelper.getInstance();
        // The directory service set in the diagnostics screen stays in force across starts.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("ds_override", false)) {
            DirectoryService.setCustomDsUrl(prefs.getString("ds_override_url", ""));
        }

        // Fills dispatchingAndroidInjector, which activityInjector hands out when an activity
        // calls AndroidInjection.inject.
        DaggerAppComponent.builder().application(this).build().inject(this);

        httpClient = NetworkHelper.newOkHttpClient();
        // Application.onCreate runs before any activity is created, so ImageLoader is initialised
        // before any screen loads an image.
        updateUniversalImageLoaderConfig();
        AppLockManager.getInstance().init();
        // Registered before any activity exists, so startedActivities counts from the first
        // activity.
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // DeviceHelper's cached values are dropped on every configuration change, such as a
        // rotation.
        DeviceHelper.clearCachedValues();
    }

    @Override
    public AndroidInjector<Activity> activityInjector() {
        return dispatchingAndroidInjector;
    }

    public PrireRoEvent getActiveEvent() {
        return activeEvent;
    }

    public void setActiveEvent(PrireRoEvent activeEvent) {
        this.activeEvent = activeEvent;
    }

    /** The local Couchbase Lite manager, created on first use. */
    public synchronized Manager getCouchbaseManager() {
        // synchronized ensures that concurrent first calls create a single manager.
        if (couchbaseManager == null) {
            try {
                couchbaseManager = new Manager(new AndroidContext(this), Manager.DEFAULT_OPTIONS);
                // The event's design docs hold JavaScript map/reduce functions.
                com.couchbase.lite.View.setCompiler(new com.couchbase.lite.javascript.JavaScriptViewCompiler());
            } catch (IOException e) {
                // An unreadable local store becomes an unchecked exception; couchbaseManager stays
                // null, so the next call tries again.
                throw new IllegalStateException("Unable to open the local databases", e);
            }
        }
        return couchbaseManager;
    }

    /** The server of the local databases, reached in process through the Couchbase Lite router. */
    public synchronized PrireRoServer getDeviceServer() {
        if (deviceServer == null) {
            deviceServer = new PrireRoServer("http", DEVICE_DB_HOST, -1);
        }
        return deviceServer;
    }

    public PrireRoServer getRemoteServer() {
        return remoteServer;
    }

    public void setRemoteServer(PrireRoServer remoteServer) {
        this.remoteServer = remoteServer;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /** Rebuilds the shared client, e.g. after the network changed. */
    public void newHttpClient() {
        // Callers still holding the old client from getHttpClient keep using it; only later calls
        // get the new one.
        httpClient = NetworkHelper.newOkHttpClient();
    }

    /** This build serves its local databases in process only: no HTTP listener is opened. */
    public void enableHttpServer(boolean enabled) {
    }

    public int getHttpServerListenerPort() {
        return -1;
    }

    public String getAppBranding() {
        // The branding code serves as branding, URL scheme and activation scheme alike, so these
        // three getters return the same value.
        return BuildConfig.BRANDING_CODE;
    }

    /** The URL scheme that brings the user back to the app (single sign-on, account mails). */
    public String getAppSchemeId() {
        return BuildConfig.BRANDING_CODE;
    }

    /** The scheme of the {@code <scheme>://act?...} activation links. */
    public String getAppActivationScheme() {
        return BuildConfig.BRANDING_CODE;
    }

    /** What this app supports, sent to the node as {@code app_manifest} (asset app_manifest.json). */
    public synchronized Map<String, Object> getAppManifest() {
        if (appManifest == null) {
            // A missing or invalid asset yields an empty map, which is cached like any other
            // result and never read again.
            appManifest = readAssetJson("app_manifest.json");
        }
        return appManifest;
    }

    public String getAppBranch() {
        return BuildConfig.BRANCH;
    }

    public String getAppCommit() {
        return BuildConfig.LAST_BRANCH_COMMIT;
    }

    public String getAppBuildDate() {
        return BuildConfig.BUILD_ISO8610_DATE_TIME;
    }

    public String getUserAgent() {
        // Shape: app name/SEM_VERSION (OS release; model), taken from the build config and the
        // device.
        return getString(R.string.app_name) + "/" + BuildConfig.SEM_VERSION + " (" + BuildConfig.OS + " "
                + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MODEL + ")";
    }

    public String getDeviceUdid() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The WebView's user agent as last read, kept in the default preferences. */
    public String getWebViewVersionFromPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String version = prefs.getString("webViewVersion", null);
        // WebSettings is asked only when nothing is stored yet; from then on the stored string is
        // returned.
        if (version == null) {
            version = WebSettings.getDefaultUserAgent(this);
            prefs.edit().putString("webViewVersion", version).apply();
        }
        return version;
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    /** Two panes side by side: a tablet in landscape. */
    public boolean isDualPanes() {
        // A phone in landscape, or a tablet in portrait, gives false.
        return isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isDualColumnHome() {
        return isDualPanes();
    }

    /** Whether an activity of the app is in the foreground. */
    public boolean isVisible() {
        // Example: A starts (1), B starts (2), A stops (1), so the app still counts as visible
        // until B stops too.
        return startedActivities > 0;
    }

    public FragmentActivity getCurrentActivity() {
        return currentActivity.get();
    }

    /** The context the scripts show their UI in: the current activity, or null in the background. */
    public Context getJsActivityContext() {
        // The same weak reference as getCurrentActivity, returned as a Context.
        return currentActivity.get();
    }

    public FragmentManager getJsFragmentManager() {
        FragmentActivity activity = currentActivity.get();
        // Null when no FragmentActivity is tracked or the tracked one was collected.
        return activity == null ? null : activity.getSupportFragmentManager();
    }

    /** The translations that ship with the app (asset translations.json). */
    public synchronized Map<String, Object> getBundledTrDocument() {
        if (bundledTrDocument == null) {
            bundledTrDocument = readAssetJson("translations.json");
        }
        return bundledTrDocument;
    }

    public Map<String, Object> getTranslationTable() {
        // The same lazily read map as getBundledTrDocument.
        return getBundledTrDocument();
    }

    public DisplayImageOptions.Builder getImageOptionBuilder() {
        // Memory caching and EXIF orientation become the loader's defaults for every image.
        return new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true);
    }

    public void updateUniversalImageLoaderConfig() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(getImageOptionBuilder().build())
                .build();
        // ImageLoader keeps its first configuration while it is inited, so it is destroyed first
        // for the new configuration to apply.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(config);
    }

    public SentryAndroidReporter getAndroidReporter() {
        return androidReporter;
    }

    public SentryAppScriptsReporter getAppScriptsReporter() {
        return appScriptsReporter;
    }

    public Map<String, Map<String, Object>> getAllNavs() {
        return allNavs;
    }

    public void setLastNavFragmentUri(String uri) {
        lastNavFragmentUri = uri;
    }

    public String getLastRestoredNavFragmentUri() {
        return lastRestoredNavFragmentUri;
    }

    public void setLastRestoredNavFragmentUri(String uri) {
        lastRestoredNavFragmentUri = uri;
    }

    public SpotManNavFragment getSpotManNavFragment() {
        return spotManNavFragment.get();
    }

    public void setSpotManNavFragment(SpotManNavFragment fragment) {
        spotManNavFragment = new WeakReference<>(fragment);
    }

    public String getGcmRegistrationToken() {
        return gcmRegistrationToken;
    }

    public void setGcmRegistrationToken(String token) {
        gcmRegistrationToken = token;
    }

    public double getBatteryLevel() {
        Intent battery = batteryStatus();
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 with scale 100 gives 0.45; a missing extra or a scale of 0 gives -1,
        // which also avoids dividing by zero.
        return level < 0 || scale <= 0 ? -1 : (double) level / scale;
    }

    public int getBatteryPlugged() {
        Intent battery = batteryStatus();
        // -1 when the battery broadcast or its extra is missing; getBatteryStatus follows the same
        // rule.
        return battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    }

    public int getBatteryStatus() {
        Intent battery = batteryStatus();
        return battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    }

    public boolean isAccessDiagnosticScreen() {
        return accessDiagnosticScreen;
    }

    public void setAccessDiagnosticScreen(boolean access) {
        accessDiagnosticScreen = access;
    }

    private Intent batteryStatus() {
        // A null receiver returns the last sticky battery broadcast without registering anything,
        // so nothing has to be unregistered.
        return registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private Map<String, Object> readAssetJson(String name) {
        try (InputStream in = getAssets().open(name)) {
            // Each asset is parsed as a JSON object into a map through the shared ObjectMapper.
            return ObjectMapperFactory.getObjectMapper().readValue(in, new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
            PrireRoLog.w(TAG, "Unable to read asset " + name, e);
            return new HashMap<>();
        }
    }

    /** Follows the activity in the foreground, for the scripts, the dialogs and isVisible. */
    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Set on creation and again on each resume, so the most recently resumed
            // FragmentActivity is the tracked one.
            if (activity instanceof FragmentActivity) {
                currentActivity = new WeakReference<>((FragmentActivity) activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Every activity counts here, not only FragmentActivity instances.
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof FragmentActivity) {
                currentActivity = new WeakReference<>((FragmentActivity) activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed activity is the tracked one; destroying an older
            // activity leaves a newer one tracked.
            if (currentActivity.get() == activity) {
                currentActivity = new WeakReference<>(null);
            }
        }
    }
}
