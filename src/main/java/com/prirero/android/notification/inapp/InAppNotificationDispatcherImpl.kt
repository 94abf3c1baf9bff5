/*
 * Turns a script-supplied parameter object into an in-app notification and shows it over the
 * current activity. dispatch rejects null params, gathers text, style, action and duration from
 * the object through the helper getters, and passes them to createAndShowInAppNotification. That
 * method switches to the UI thread to add the notification view, configure it and show it. The
 * object keeps no state beyond its key constants.
 */
package com.prirero.android.notification.inapp

import android.graphics.Bitmap
import androidx.annotation.VisibleForTesting
import com.nostra13.universalimageloader.core.ImageLoader
import com.prirero.android.PrireRoActivity
import com.prirero.android.PrireRoApplication
import com.prirero.android.helpers.CouchTyper
import com.prirero.android.models.AppScriptInfo
import com.prirero.android.notification.inapp.data.InAppNotificationContent
import com.prirero.android.notification.inapp.data.InAppNotificationStyle
import com.prirero.android.notification.inapp.data.InAppNotificationView
import com.prirero.android.utils.ObjectMapperFactory
import org.mozilla.javascript.NativeObject
import timber.log.Timber
import java.util.concurrent.TimeUnit

object InAppNotificationDispatcherImpl : InAppNotificationContract.InAppNotificationDispatcher {

    /**
     * Duration of notification should be passed in seconds.
     */
    override fun dispatch(params: NativeObject?) {

        // A null object is logged and ignored, so nothing reaches the UI.
        if (params == null) {
            logWarning("Non intrusive notification parameters are NULL!")
            return
        }

        // Arguments are evaluated in order on the caller's thread, so the icon download inside
        // initNotificationStyle finishes before anything is posted to the UI thread.
        createAndShowInAppNotification(
            initNotificationContent(params),
            initNotificationStyle(params),
            initNotificationAction(params),
            initDuration(params)
        )
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun initNotificationContent(params: NativeObject): InAppNotificationContent {

        return InAppNotificationContent(
            title = getStringValueForKey(TITLE_KEY, params),
            subtitle = getStringValueForKey(SUBTITLE_KEY, params)
        )
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getStringValueForKey(key: String, params: NativeObject): String {
        return CouchTyper.toString(params.get(key))
    }

    @VisibleForTesting
    fun initDuration(params: NativeObject): Int {
        return getIntValueForKey(DURATION_KEY, params)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getIntValueForKey(key: String, params: NativeObject): Int {
        // A missing key yields 0, so a notification without a duration is passed dismissAfter(0).
        var intValue = 0

        if (params.containsKey(key)) {
            intValue = CouchTyper.toInt(params.get(key))
        }

        return intValue
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun initNotificationStyle(params: NativeObject): InAppNotificationStyle {

        val iconUrl = getStringValueForKey(ICON_URL_KEY, params)
        val iconColor = getStringValueForKey(ICON_COLOR_KEY, params)
        val backgroundColor = getStringValueForKey(BACKGROUND_COLOR_KEY, params)
        val textColor = getStringValueForKey(TEXT_COLOR_KEY, params)
        // loadImageSync blocks the calling thread until the image is loaded.
        val icon = loadNotificationIcon(iconUrl)

        return InAppNotificationStyle(icon, iconColor, textColor, backgroundColor)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun loadNotificationIcon(iconUrl: String): Bitmap? {
        return ImageLoader.getInstance().loadImageSync(iconUrl)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun initNotificationAction(params: NativeObject): AppScriptInfo {
        // Jackson maps the raw "action" value onto AppScriptInfo; a value it cannot convert makes
        // convertValue throw IllegalArgumentException.
        return ObjectMapperFactory.getObjectMapper().convertValue(
            params.get("action"), AppScriptInfo::class.java)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun createAndShowInAppNotification(content: InAppNotificationContent,
                                       style: InAppNotificationStyle,
                                       action: AppScriptInfo,
                                       durationInSec: Int) {

        // With no current activity the notification is dropped without logging.
        val activity = getPrireRoActivity()
        if (activity != null) {
            // The view is added and configured only inside runOnUiThread, because view changes
            // must happen on the main thread.
            activity.runOnUiThread {
                // The duration is converted from seconds to milliseconds, so a duration of 5 gives
                // dismissAfter(5000).
                InAppNotificationImpl(addInAppNotificationView(activity)).withContent(content).withStyle(style).withAction(action)
                    .dismissAfter(TimeUnit.SECONDS.toMillis(durationInSec.toLong())).show()
            }
        }
    }

    @VisibleForTesting
    fun getPrireRoActivity(): PrireRoActivity? {
        // The current activity must be a PrireRoActivity or null; any other type makes this cast
        // throw.
        return PrireRoApplication.getInstance().currentActivity as PrireRoActivity?
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun addInAppNotificationView(prireRoActivity: PrireRoActivity): InAppNotificationView {
        return prireRoActivity.addInAppNotificationViewToMainLayout()
    }

    @VisibleForTesting
    fun logWarning(message: String) {
        Timber.w(message)
    }

    /**
     * Keys read from the script parameters; the action is read under the literal key "action"
     * instead.
     */
    const val TITLE_KEY = "title"
    const val SUBTITLE_KEY = "subtitle"
    const val ICON_COLOR_KEY = "icon_color"
    const val ICON_URL_KEY = "icon_url"
    const val TEXT_COLOR_KEY = "content_color"
    const val BACKGROUND_COLOR_KEY = "background_color"
    const val DURATION_KEY = "duration"
}
