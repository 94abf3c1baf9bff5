/*
 * Exposes an AsSettings instance to script. Reads pass the adaptee's result through
 * jsEngine.wrapToJs before returning it, so script gets the engine's converted value rather than
 * the raw object, and listeners are registered with toAsFunctionListener.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsSettings
import org.mozilla.javascript.annotations.JSFunction

interface AsSettingsCommonAdapter<F: Any> : JsObjectCommonAdapter<AsSettings, F> {

    override fun createAdaptee(): AsSettings {
        return AsSettings()
    }

    fun get(props: Any?): Any? {
        val result = adaptee.get(props)
        return jsEngine.wrapToJs(result)
    }

    @JSFunction fun toObject(): Any? {
        val result = adaptee.toObject()
        return jsEngine.wrapToJs(result)
    }

    @JSFunction fun addEventListener(event: String?, function: F?): String? =
        adaptee.addEventListener(event, toAsFunctionListener(function))

    @JSFunction fun removeEventListener(listenerId: String?) = adaptee.removeEventListener(listenerId)

    @JSFunction fun removeAllEventListeners() = adaptee.removeAllEventListeners()
}
