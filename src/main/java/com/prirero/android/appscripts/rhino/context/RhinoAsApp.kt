/*
 * Publishes an AsApp to Rhino scripts as getters and functions that forward to
 * AsAppCommonAdapter's implementations, with Function as the callback type. Overrides keep the
 * interface signatures. runRemoteAppScript, runAppScriptInEvent and openApp are new methods taking
 * a NativeObject config, and each calls the inherited method of the same name. The invitations and
 * crypto getters are declared to throw reflection exceptions.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsAppCommonAdapter
import com.prirero.android.appscripts.core.context.AsApp
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter
import java.lang.reflect.InvocationTargetException

class RhinoAsApp : AsScriptableObject<AsApp>(), AsAppCommonAdapter<Function> {

    @get:JSGetter
    override val version get() = super.version

    @get:JSGetter
    override val buildDate get() = super.buildDate

    @get:JSGetter
    override val scheme get() = super.scheme

    @JSGetter
    override fun getIsVisible() = super.getIsVisible()

    @JSFunction
    override fun lock(callback: Function?) = super.lock(callback)

    @get:JSGetter
    override val theme get() = super.theme

    @get:JSGetter
    override val landingEvent get() = super.landingEvent

    @JSFunction
    override fun openLandingEvent(callback: Function?) = super.openLandingEvent(callback)

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val invitations get() = super.invitations

    @get:JSGetter
    override val type get() = super.type

    @JSFunction
    override fun activateEvent(id: String?, callback: Function?) = super.activateEvent(id, callback)

    @JSFunction
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun runRemoteAppScript(config: NativeObject?, callBackFunction: Function?) {
        super.runRemoteAppScript(config, callBackFunction)
    }

    @JSFunction
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun runAppScriptInEvent(config: NativeObject?, callBackFunction: Function?) {
        super.runAppScriptInEvent(config, callBackFunction)
    }

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val crypto get() = super.crypto

    @JSFunction
    fun openApp(config: NativeObject?, callbackFunction: Function?) {
        super.openApp(config, callbackFunction)
    }

    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}

    companion object {
        /**
         * A const in the companion object becomes a static field on RhinoAsApp, which fixes the
         * serialization version.
         */
        const val serialVersionUID: Long = 8240135773079472051
    }
}
