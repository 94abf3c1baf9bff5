/*
 * Exposes sub-settings to Rhino scripts: each @JSFunction method publishes a script name and
 * forwards to AsSubSettingsCommonAdapter, while AsScriptableObject supplies the Rhino object side.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsSubSettingsCommonAdapter
import com.prirero.android.appscripts.core.context.AsSubSettings
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction

internal class RhinoAsSubSettings : AsSubSettingsCommonAdapter<Function>, AsScriptableObject<AsSubSettings>() {
    @JSFunction("toObject")
    override fun toObject(): Any? {
        return super.toObject()
    }

    @JSFunction("get")
    override fun get(props: Any?): Any? {
        // The qualifier sends the call to AsSubSettingsCommonAdapter's get rather than another
        // supertype's.
        return super<AsSubSettingsCommonAdapter>.get(props)
    }

    override fun createAdaptee(): AsSubSettings {
        return super.createAdaptee()
    }

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    override lateinit var adaptee: AsSubSettings

    override fun jsConstructor() {}
}
