/*
 * Finds the app's global lifecycle scripts and runs them on app events. The constructor walks the
 * script sources map once, sorting each leaf value into one of four lists by the event suffix its
 * key contains. Each execute method then calls every listed script through AsExecutor, with that
 * suffix as the function name. Show and hide share the static since-timestamps and time labels, so
 * each reports how long the app spent in the other state.
 */
package com.prirero.android.appscripts.core;

import androidx.annotation.WorkerThread;

import com.prirero.android.appscripts.core.changetracker.JsChangeTracker;
import com.prirero.android.appscripts.core.context.AsBeaconsManager;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TimeHelper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsGlobalEventHandlers {
    private final String TAG = AsGlobalEventHandlers.class.getSimpleName();

    /**
     * Each constant is both the key substring used to find a script and the function name called
     * in it.
     */
    private static final String ON_LOAD_JS   = "_on_load";
    private static final String ON_UNLOAD_JS = "_on_unload";
    private static final String ON_SHOW_JS   = "_on_show";
    private static final String ON_HIDE_JS   = "_on_hide";

    /**
     * Static, so these timestamps, in seconds, outlive any one instance; each stays 0 until the
     * first hide or show sets it.
     */
    private static long inBackgroundSince = 0;
    private static long inForegroundSince = 0;

    private List<String> onLoadScripts   = new ArrayList<>();
    private List<String> onUnloadScripts = new ArrayList<>();
    private List<String> onShowScripts   = new ArrayList<>();
    private List<String> onHideScripts   = new ArrayList<>();

    public AsGlobalEventHandlers() {
        findGlobalEventsScripts(AppScripts.INSTANCE.getSources());
    }

    /**
     * Runs the global _on_load scripts.
     */
    public void executeOnLoadScripts() {
        // Results go to a callback; a failure is only logged, never rethrown.
        for (String script : onLoadScripts) {
            AsExecutor.getInstance().runScript(script, null, ON_LOAD_JS, new OnScriptExecutedCallBack() {
                @Override
                public void onSuccessResult(Object result) {
                    // do nothing
                }

                @Override
                public void onErrorResult(Throwable error) {
                    PrireRoLog.w(TAG, "Unable to execute " + ON_LOAD_JS + " script.", error);
                }
            });
        }
    }

    /**
     * Runs the global _on_unload scripts synchronously and removes the registered listeners.
     */
    @WorkerThread
    public void executeOnUnloadScripts() {
        AsExecutor executor = AsExecutor.getInstance();

        // Each script runs synchronously in turn; a Throwable from one is logged and the loop
        // moves on to the next.
        for (String script : onUnloadScripts) {
            try {
                executor.runScriptSynchronously(script, null, ON_UNLOAD_JS);
            } catch (Throwable error) {
                PrireRoLog.w(TAG, "Unable to execute " + ON_UNLOAD_JS + " script.", error);
            }
        }

        // Listeners are cleared only after every unload script has been attempted.
        JsChangeTracker.getInstance().removeAllListenersOnUnload();
        AsBeaconsManager.clearListeners();
    }

    /**
     * "Show" event is fired every time the application is shown
     * it contains parameters such as time spent in background
     */
    public void executeOnShowScripts() {
        // Stamped here so a later hide handler can report inForegroundSince.
        inForegroundSince = TimeHelper.getSystemTimeInMillis() / 1000L;

        // Starts the show label that executeOnHideScripts later removes for secondsInForeground;
        // the removal of the hide label below pairs with it the other way.
        TimeHelper.saveTimeLabel(ON_SHOW_JS);

        // removeTimeLabel runs once per event, so every script in the loop gets the same value.
        long secondsInBackground = TimeHelper.removeTimeLabel(ON_HIDE_JS) / 1000L;

        for (String script : onShowScripts) {
            // A fresh map per script, so no two calls share one argument map.
            Map<String, Object> showParams = new HashMap<>();

            showParams.put("inBackgroundSince", inBackgroundSince);
            showParams.put("secondsInBackground", secondsInBackground);

            AsExecutor.getInstance().runScript(script, showParams, ON_SHOW_JS, new OnScriptExecutedCallBack() {
                @Override
                public void onSuccessResult(Object result) {
                    // do nothing
                }

                @Override
                public void onErrorResult(Throwable error) {
                    PrireRoLog.w(TAG, "Unable to execute " + ON_SHOW_JS + " script.", error);
                }
            });
        }
    }

    /**
     * Mirror of the show handler: records the hide time, starts the hide label and passes
     * inForegroundSince and secondsInForeground to each hide script.
     */
    public void executeOnHideScripts() {
        inBackgroundSince = TimeHelper.getSystemTimeInMillis() / 1000L;

        TimeHelper.saveTimeLabel(ON_HIDE_JS);

        // Same per-event removal as in the show handler, here for the ON_SHOW_JS label.
        long secondsInForeground = TimeHelper.removeTimeLabel(ON_SHOW_JS) / 1000L;

        for (String script : onHideScripts) {
            Map<String, Object> hideParams = new HashMap<>();

            hideParams.put("inForegroundSince", inForegroundSince);
            hideParams.put("secondsInForeground", secondsInForeground);

            AsExecutor.getInstance().runScript(script, hideParams, ON_HIDE_JS, new OnScriptExecutedCallBack() {
                @Override
                public void onSuccessResult(Object result) {
                    // do nothing
                }

                @Override
                public void onErrorResult(Throwable error) {
                    PrireRoLog.w(TAG, "Unable to execute " + ON_HIDE_JS + " script.", error);
                }
            });
        }
    }

    /**
     * Recurses into nested maps of any depth. A leaf key is matched with contains, not a suffix
     * test, and the checks run in order, so one key feeds at most one list, load first. A null
     * map, or a key matching no event, is skipped.
     */
    @SuppressWarnings("unchecked")
    private void findGlobalEventsScripts(Map<String, Object> map) {
        if (map == null) {
            return;
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof Map) {
                findGlobalEventsScripts((Map) entry.getValue());
            } else {
                if (entry.getKey().contains(ON_LOAD_JS)) {
                    onLoadScripts.add(CouchTyper.toString(entry.getValue()));
                } else if (entry.getKey().contains(ON_UNLOAD_JS)) {
                    onUnloadScripts.add(CouchTyper.toString(entry.getValue()));
                } else if (entry.getKey().contains(ON_SHOW_JS)) {
                    onShowScripts.add(CouchTyper.toString(entry.getValue()));
                } else if (entry.getKey().contains(ON_HIDE_JS)) {
                    onHideScripts.add(CouchTyper.toString(entry.getValue()));
                }
            }
        }
    }
}
