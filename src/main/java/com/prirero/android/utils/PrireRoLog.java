package com.prirero.android.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.couchbase.lite.Manager;
import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.log.StethoDebugTree;

import timber.log.Timber;

/**
 * Static facade over Timber. Every level method is synchronized on the class, so a Timber.tag call
 * and the log call right after it run as a pair, and no other thread's call can slip in between.
 */
public class PrireRoLog {

    public static final boolean LOGS_ENABLED_IN_BUILD = false;

    private static boolean showAppLogs;
    /**
     * A single shared instance, so that forest().contains and uproot find the same tree that plant
     * added.
     */
    private static StethoDebugTree stethoDebugTree = new StethoDebugTree();
    private static RxSharedPreferences rxPreferences;

    static {
        // showAppLogs is still false at this point, so the class starts with the Stetho tree
        // unplanted and Couchbase Lite logging off. This lasts until setUpLogsPreferences runs.
        setUpAppLogs(showAppLogs);
        setUpDbLogs(false);
    }

    public static boolean isShowAppLogs() {
        return showAppLogs;
    }

    /**
     * Needs the application instance to exist already. Both preferences default to false. Their
     * observables emit the current value on subscribe and again on every change, so each toggle
     * takes effect at runtime without a restart.
     */
    public static void setUpLogsPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance().getApplicationContext());
        rxPreferences = RxSharedPreferences.create(preferences);

        rxPreferences.getBoolean("appLogs", false)
                .asObservable()
                .subscribe(PrireRoLog::setUpAppLogs);

        rxPreferences.getBoolean("dbLogs", false)
                .asObservable()
                .subscribe(PrireRoLog::setUpDbLogs);
    }

    /**
     * Can be called any number of times with the same value. The contains check means the tree is
     * never planted twice and never uprooted when absent. The Boolean parameter type lets this be
     * a method reference for the preference observable.
     */
    private static void setUpAppLogs(Boolean enabled) {
        // Recorded before the forest changes, so isShowAppLogs reflects the requested state even
        // while the tree is still being planted.
        showAppLogs = enabled;

        boolean timberContainsStetho = Timber.forest().contains(stethoDebugTree);
        if (enabled) {
            if (!timberContainsStetho) {
                Timber.plant(stethoDebugTree);
            }
        } else {
            if (timberContainsStetho) {
                Timber.uproot(stethoDebugTree);
            }
        }
    }

    /**
     * Switches Couchbase Lite between warning-level logging and no logging at all. There is no
     * middle setting here.
     */
    private static void setUpDbLogs(Boolean enabled) {
        if (enabled) {
            Manager.enableLogging(com.couchbase.lite.util.Log.TAG, com.couchbase.lite.util.Log.WARN);
        } else  {
            Manager.enableLogging(com.couchbase.lite.util.Log.TAG, com.couchbase.lite.util.Log.ASSERT);
        }
    }

    /**
     * Send a {@link Log#VERBOSE} log message.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static synchronized void v(String tag, String message) {
        // Timber.tag sets a tag that applies only to the next log call. Calling Timber.tag and the
        // level method together keeps the tag attached to this message.
        Timber.tag(tag).v(message);
    }

    /**
     * Send a {@link Log#VERBOSE} log message and log the exception.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     */
    public static synchronized void v(String tag, String message, Exception tr) {
        // Behaves the same as the Throwable overload. An argument whose static type is Exception
        // resolves here, because this is the more specific overload.
        Timber.tag(tag).v(tr, message);
    }

    /**
     * Send a {@link Log#VERBOSE} log message and log the exception.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     */
    public static synchronized void v(String tag, String message, Throwable tr) {
        Timber.tag(tag).v(tr, message);
    }

    /**
     * Send a {@link Log#DEBUG} log message.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static synchronized void d(String tag, String message) {
        Timber.tag(tag).d(message);
    }

    /**
     * Send a {@link Log#DEBUG} log message and log the exception.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     */
    public static synchronized void d(String tag, String message, Exception tr) {
        Timber.tag(tag).d(tr, message);
    }

    /**
     * Send a {@link Log#DEBUG} log message and log the exception.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     */
    public static synchronized void d(String tag, String message, Throwable tr) {
        Timber.tag(tag).d(tr, message);
    }

    /**
     * Send an {@link Log#INFO} log message.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static synchronized void i(String tag, String message) {
        Timber.tag(tag).i(message);
    }

    /**
     * Send a {@link Log#INFO} log message and log the exception.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     */
    public static synchronized void i(String tag, String message, Exception tr) {
        Timber.tag(tag).i(tr, message);
    }

    /**
     * Send a {@link Log#INFO} log message and log the exception.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     */
    public static synchronized void i(String tag, String message, Throwable tr) {
        Timber.tag(tag).i(tr, message);
    }

    /**
     * Send a {@link Log#WARN} log message and log the exception.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param tr      An exception to log
     */
    public static synchronized void w(String tag, Throwable tr) {
        // Logs only the throwable, with no message text.
        Timber.tag(tag).w(tr);
    }

    /**
     * Send a {@link Log#WARN} log message.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static synchronized void w(String tag, String message) {
        Timber.tag(tag).w(message);
    }

    /**
     * Send a {@link Log#WARN} log message and log the exception.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     */
    public static synchronized void w(String tag, String message, Exception tr) {
        Timber.tag(tag).w(tr, message);
    }

    /**
     * Send a {@link Log#WARN} log message and log the exception.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     */
    public static synchronized void w(String tag, String message, Throwable tr) {
        Timber.tag(tag).w(tr, message);
    }

    /**
     * Send an {@link Log#ERROR} log message.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static synchronized void e(String tag, String message) {
        Timber.tag(tag).e(message);
    }

    /**
     * Send a {@link Log#ERROR} log message and log the exception.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     */
    public static synchronized void e(String tag, String message, Exception tr) {
        Timber.tag(tag).e(tr, message);
    }

    /**
     * Send a {@link Log#ERROR} log message and log the exception.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param tr      An exception to log
     */
    public static synchronized void e(String tag, String message, Throwable tr) {
        Timber.tag(tag).e(tr, message);
    }
}
