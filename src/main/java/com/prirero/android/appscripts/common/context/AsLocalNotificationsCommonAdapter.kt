/*
 * Connects script code to an AsLocalNotifications instance made by createAdaptee. Each member
 * passes its argument unchanged to the adaptee, and only dismissNotification carries Rhino's
 * @JSFunction annotation.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsLocalNotifications
import org.mozilla.javascript.annotations.JSFunction

interface AsLocalNotificationsCommonAdapter<F: Any> : JsObjectCommonAdapter<AsLocalNotifications, F> {

    override fun createAdaptee(): AsLocalNotifications {
        return AsLocalNotifications()
    }

    /**
     * Notification info is handed over as a raw map, with no callback conversion.
     */
    fun displayNotification(nativeNotificationInfo: Map<*, *>?) = adaptee.displayNotification(nativeNotificationInfo)

    fun presentNow(nativeNotificationInfo: Map<*, *>?) = adaptee.presentNow(nativeNotificationInfo)

    @JSFunction fun dismissNotification(id: String?) = adaptee.dismissNotification(id)
}
