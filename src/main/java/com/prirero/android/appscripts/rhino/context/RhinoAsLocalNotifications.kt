/*
 * Lets Rhino scripts show and dismiss local notifications through an AsLocalNotifications adaptee,
 * forwarding every call to the AsLocalNotificationsCommonAdapter defaults.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsLocalNotificationsCommonAdapter
import com.prirero.android.appscripts.core.context.AsLocalNotifications
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction

class RhinoAsLocalNotifications : AsScriptableObject<AsLocalNotifications>(),
    AsLocalNotificationsCommonAdapter<Function> {


    @JSFunction
    fun presentNow(nativeNotificationInfo: NativeObject?) {
        // The NativeObject goes on as a Map, which it implements, so the as? cast turns only a
        // null argument into null.
        @Suppress("UNCHECKED_CAST")
        super.presentNow(nativeNotificationInfo as? Map<*, *>)
    }

    @JSFunction
    fun displayNotification(nativeNotificationInfo: NativeObject?){
        @Suppress("UNCHECKED_CAST")
        super.displayNotification(nativeNotificationInfo as? Map<*, *>)
    }

    /**
     * The same String is passed through untouched, so deciding whether it is an id or a tag is
     * left to the adapter.
     */
    @JSFunction
    override fun dismissNotification(idOrTag: String?) {
        super.dismissNotification(idOrTag)
    }

    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}

}
