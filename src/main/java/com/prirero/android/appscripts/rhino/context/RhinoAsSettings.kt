/*
 * Exposes an AsSettings adaptee to Rhino scripts as read calls plus event listeners, each
 * forwarding to the AsSettingsCommonAdapter default.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsSettingsCommonAdapter
import com.prirero.android.appscripts.core.context.AsSettings
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction

class RhinoAsSettings : AsScriptableObject<AsSettings>(), AsSettingsCommonAdapter<Function> {

    /**
     * props is untyped, so the script's argument reaches the adapter unchanged, and the adapter's
     * Any? result goes straight back to the script.
     */
    @JSFunction
    override fun get(props: Any?): Any? {
        return super<AsSettingsCommonAdapter>.get(props)
    }

    @JSFunction
    override fun toObject(): Any? {
        return super.toObject()
    }

    /**
     * Hands over the raw Rhino Function and returns the adapter's String unchanged.
     */
    @JSFunction
    override fun addEventListener(event: String?, function: Function?): String? {
        return super.addEventListener(event, function)
    }

    @JSFunction
    override fun removeEventListener(listenerId: String?) {
        super.removeEventListener(listenerId)
    }

    @JSFunction
    override fun removeAllEventListeners() {
        super.removeAllEventListeners()
    }

    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}

}
