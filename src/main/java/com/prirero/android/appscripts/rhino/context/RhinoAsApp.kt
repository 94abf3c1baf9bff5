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

    @JSGetter
    override fun getVersion() = super.getVersion()

    @JSGetter
    override fun getBuildDate() = super.getBuildDate()

    @JSGetter
    override fun getScheme() = super.getScheme()

    @JSGetter
    override fun getIsVisible() = super.getIsVisible()

    @JSFunction
    override fun lock(callback: Function?) = super.lock(callback)

    @JSGetter
    override fun getTheme() = super.getTheme()

    @JSGetter
    override fun getLandingEvent() = super.getLandingEvent()

    @JSFunction
    override fun openLandingEvent(callback: Function?) = super.openLandingEvent(callback)

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getInvitations() = super.getInvitations()

    @JSGetter
    override fun getType() = super.getType()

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

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getCrypto() = super.getCrypto()

    @JSFunction
    fun openApp(config: NativeObject?, callbackFunction: Function?) {
        super.openApp(config, callbackFunction)
    }

    override fun jsConstructor() {}

    companion object {
        /**
         * A const in the companion compiles to a static final field on RhinoAsApp. Java
         * serialization reads that field to keep the serialized form stable.
         */
        const val serialVersionUID: Long = 8240135773079472051
    }
}
