/*
 * Wraps an AsBeaconsManager created fresh by createAdaptee and forwards every call to it. Radars
 * and virtual beacons come back from the create methods as JsObjectAdapter wrappers. The same
 * wrapper types are what removeRadar and stopVirtualBeacon accept, so a caller passes back the
 * objects it was given. Callbacks go through toAsFunction first.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.AsBeaconsManager
import com.prirero.android.appscripts.core.model.AsRadar
import com.prirero.android.appscripts.core.model.AsVirtualBeacon
import java.lang.reflect.InvocationTargetException
import org.mozilla.javascript.annotations.JSFunction

interface AsBeaconsManagerCommonAdapter<F> : JsObjectCommonAdapter<AsBeaconsManager, F> {
    override fun createAdaptee(): AsBeaconsManager {
        return AsBeaconsManager()
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun createRadar(radarData: Map<*, *>?): JsObjectAdapter<AsRadar>? {
        return adaptee.createRadar(radarData)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun createVirtualBeacon(virtualBeaconData: Map<*, *>?): JsObjectAdapter<AsVirtualBeacon> {
        val virtualBeacon = adaptee.createVirtualBeacon(virtualBeaconData)
        return virtualBeacon
    }

    fun removeRadar(radarToRemove: JsObjectAdapter<AsRadar>?) {
        adaptee.removeRadar(radarToRemove)
    }

    fun stopVirtualBeacon(asVirtualBeacon: JsObjectAdapter<AsVirtualBeacon>?) {
        adaptee.stopVirtualBeacon(asVirtualBeacon)
    }

    fun initialize(initData: Map<*, *>?, callbackFunc: F?) {
        adaptee.initialize(initData, toAsFunction(callbackFunc))
    }

    @JSFunction
    fun shutdown(callbackFunc: F?) {
        adaptee.shutdown(toAsFunction(callbackFunc))
    }

    @JSFunction
    fun setDetectionEnabledListener(callbackFunc: F?) {
        adaptee.setDetectionEnabledListener(toAsFunction(callbackFunc))
    }

    @JSFunction
    fun setDetectionDisabledListener(callbackFunc: F?) {
        adaptee.setDetectionDisabledListener(toAsFunction(callbackFunc))
    }
}
