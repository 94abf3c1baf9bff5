package com.prirero.android.helpers

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.prirero.android.BuildConfig
import com.prirero.android.PrireRoApplication

/**
 * App-wide helpers that depend on the app being in the foreground: work that needs a visible
 * activity (dialogs, fragment transactions) waits here until one is resumed.
 */
object AppHelper {

    /** Receives the resumed activity's fragment manager. */
    fun interface OnAppVisibleCallBack {
        fun onAppVisible(currentFragmentManager: FragmentManager?)
    }

    fun interface OnHeightCalculatedCallBack {
        fun onHeightCalculated(viewHeight: Int)
    }

    /** Activity lifecycle callbacks with empty defaults: override only what is needed. */
    abstract class ActivityVisibleListener : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pendingCallbacks = ArrayList<OnAppVisibleCallBack>()
    private var resumedActivity: FragmentActivity? = null
    /** The application the tracker is registered on (a new one, e.g. a new test's, gets it again). */
    private var trackedApp: Application? = null

    private val visibilityTracker = object : ActivityVisibleListener() {
        override fun onActivityResumed(activity: Activity) {
            if (activity is FragmentActivity) {
                resumedActivity = activity
                runPending(activity)
            }
        }

        override fun onActivityPaused(activity: Activity) {
            if (resumedActivity === activity) {
                resumedActivity = null
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (resumedActivity === activity) {
                resumedActivity = null
            }
        }
    }

    /**
     * Runs the callback on the main thread as soon as an activity of the app is resumed: at once
     * when one is, otherwise when the next one resumes.
     */
    fun onActivityVisible(callBack: OnAppVisibleCallBack) {
        val run = Runnable {
            registerLifecycle()
            val activity = currentResumedActivity()
            if (activity != null) {
                callBack.onAppVisible(activity.supportFragmentManager)
            } else {
                pendingCallbacks.add(callBack)
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else mainHandler.post(run)
    }

    /**
     * Calls back with the view's height once it is laid out (at once if it already is).
     */
    fun waitViewHeight(view: View, callBack: OnHeightCalculatedCallBack) {
        if (view.height > 0) {
            callBack.onHeightCalculated(view.height)
            return
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (view.height > 0) {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    callBack.onHeightCalculated(view.height)
                }
            }
        })
    }

    fun hasPermission(permission: String): Boolean =
            ContextCompat.checkSelfPermission(PrireRoApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED

    /** The version name, e.g. "1.46.1+1". */
    fun getAppVersion(): String = BuildConfig.SEM_VERSION

    private fun registerLifecycle() {
        val app = PrireRoApplication.getInstance()
        if (trackedApp !== app) {
            trackedApp = app
            // An activity tracked for an earlier application instance is not this one's.
            resumedActivity = null
            app.registerActivityLifecycleCallbacks(visibilityTracker)
        }
    }

    private fun currentResumedActivity(): FragmentActivity? {
        resumedActivity?.let { return it }
        // An activity resumed before the tracker was registered is found through the application.
        val current = PrireRoApplication.getInstance().currentActivity ?: return null
        return if (current.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) current else null
    }

    private fun runPending(activity: FragmentActivity) {
        if (pendingCallbacks.isEmpty()) return
        val callbacks = ArrayList(pendingCallbacks)
        pendingCallbacks.clear()
        for (callBack in callbacks) {
            callBack.onAppVisible(activity.supportFragmentManager)
        }
    }
}
