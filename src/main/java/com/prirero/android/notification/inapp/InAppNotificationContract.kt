package com.prirero.android.notification.inapp

import com.prirero.android.models.AppScriptInfo
import com.prirero.android.notification.inapp.data.InAppNotificationContent
import com.prirero.android.notification.inapp.data.InAppNotificationStyle
import org.mozilla.javascript.NativeObject

/**
 * The non-intrusive in-app notification: a bottom sheet with a title, a subtitle and an icon,
 * shown on an app script's request, that runs an app script when tapped.
 */
interface InAppNotificationContract {

    interface InAppNotificationDispatcher {
        fun dispatch(params: NativeObject?)
    }

    interface InAppNotification {
        fun withContent(content: InAppNotificationContent): InAppNotification

        fun withStyle(style: InAppNotificationStyle): InAppNotification

        fun withAction(action: AppScriptInfo): InAppNotification

        /**
         * 0 keeps the notification until it is hidden.
         */
        fun dismissAfter(timeInMillis: Long): InAppNotification

        fun show()

        fun hide()
    }
}
