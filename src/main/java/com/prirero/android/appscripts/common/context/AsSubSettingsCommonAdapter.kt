/*
 * Exposes an AsSubSettings, created over an empty map, to script. Both get and toObject return the
 * adaptee's result after jsEngine.wrapToJs, and it offers no listener methods.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsSubSettings
import org.mozilla.javascript.annotations.JSFunction

interface AsSubSettingsCommonAdapter<F: Any> : JsObjectCommonAdapter<AsSubSettings, F> {

    override fun createAdaptee(): AsSubSettings {
        return AsSubSettings(mapOf())
    }

    @JSFunction fun get(props: Any?): Any? {
        val result = adaptee.get(props)
        return jsEngine.wrapToJs(result)
    }

    @JSFunction fun toObject(): Any? {
        val result = adaptee.toObject()
        return jsEngine.wrapToJs(result)
    }
}
