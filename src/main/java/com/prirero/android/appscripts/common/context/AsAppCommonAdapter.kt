/*
 * Forwards script calls to an AsApp built by createAdaptee with no arguments. The getters return
 * adaptee properties as they are, with no jsEngine wrapping. Each callback-taking method converts
 * its callback with toAsFunction before handing it over, so adaptee never receives the raw
 * argument. Only some members carry Rhino annotations: runRemoteAppScript, runAppScriptInEvent and
 * openApp have none.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.AsApp
import com.prirero.android.appscripts.core.context.AsAppInvitations
import com.prirero.android.appscripts.core.context.AsCrypto
import java.lang.reflect.InvocationTargetException
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

interface AsAppCommonAdapter<F> : JsObjectCommonAdapter<AsApp, F> {
    override fun createAdaptee(): AsApp {
        return AsApp()
    }

    @get:JSGetter
    val buildDate: String?
        get() {
            return adaptee.buildDate
        }

    @get:JSGetter
    val theme: String?
        get() {
            return adaptee.theme
        }

    @get:JSGetter
    val scheme: String?
        get() {
            return adaptee.scheme
        }

    @get:JSGetter
    val type: String?
        get() {
            return adaptee.type
        }

    @get:JSGetter
    val version: String?
        get() {
            return adaptee.version
        }

    @get:JSGetter
    val landingEvent: String?
        get() {
            return adaptee.landingEvent
        }

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val invitations: JsObjectAdapter<AsAppInvitations>?
        get() {
            return adaptee.invitations
        }

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val crypto: JsObjectAdapter<AsCrypto>?
        get() {
            return adaptee.crypto
        }

    @JSGetter
    fun getIsVisible(): Boolean {
        return adaptee.isVisible
    }
    
    @JSFunction
    fun activateEvent(actcode: String?, notImplementedCallBack: F?) {
        adaptee.activateEvent(actcode, toAsFunction(notImplementedCallBack))
    }

    @JSFunction
    fun openLandingEvent(callBackFunction: F?) {
        adaptee.openLandingEvent(toAsFunction(callBackFunction))
    }

    @JSFunction
    fun lock(callbackFunction: F?) {
        adaptee.lock(toAsFunction(callbackFunction))
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun runRemoteAppScript(config: Map<*, *>?, callBackFunction: F?) {
        adaptee.runRemoteAppScript(config, toAsFunction(callBackFunction))
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun runAppScriptInEvent(config: Map<*, *>?, callBackFunction: F?) {
        adaptee.runAppScriptInEvent(config, toAsFunction(callBackFunction))
    }

    fun openApp(config: Map<*, *>?, callbackFunction: F?) {
        adaptee.openApp(config, toAsFunction(callbackFunction))
    }
}
