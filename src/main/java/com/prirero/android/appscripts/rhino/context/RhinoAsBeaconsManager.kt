/*
 * Publishes an AsBeaconsManager to Rhino scripts, forwarding every annotated method to
 * AsBeaconsManagerCommonAdapter. Methods that create something take a NativeObject of settings and
 * return a JsObjectAdapter. The matching remove and stop methods take the Rhino wrapper types
 * RhinoAsRadar and RhinoAsVirtualBeacon. initialize, shutdown and the two detection listeners
 * report back through Rhino Function callbacks.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsBeaconsManagerCommonAdapter
import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.AsBeaconsManager
import com.prirero.android.appscripts.core.model.AsRadar
import com.prirero.android.appscripts.core.model.AsVirtualBeacon
import com.prirero.android.appscripts.rhino.AsScriptableObject
import com.prirero.android.appscripts.rhino.model.RhinoAsRadar
import com.prirero.android.appscripts.rhino.model.RhinoAsVirtualBeacon
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction
import java.lang.reflect.InvocationTargetException

class RhinoAsBeaconsManager : AsScriptableObject<AsBeaconsManager>(), AsBeaconsManagerCommonAdapter<Function> {

    @JSFunction
    override fun shutdown(callbackFunction: Function?) = super.shutdown(callbackFunction)

    @JSFunction
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun createRadar(radarData: NativeObject?): JsObjectAdapter<AsRadar>? = super.createRadar(radarData)

    @JSFunction
    fun removeRadar(radarToRemove: RhinoAsRadar?) {
        super.removeRadar(radarToRemove)
    }

    @JSFunction
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun createVirtualBeacon(virtualBeaconData: NativeObject?): JsObjectAdapter<AsVirtualBeacon> =
        super.createVirtualBeacon(virtualBeaconData)

    @JSFunction
    fun stopVirtualBeacon(asVirtualBeacon: RhinoAsVirtualBeacon?) {
        super.stopVirtualBeacon(asVirtualBeacon)
    }

    @JSFunction
    fun initialize(initData: NativeObject?, callbackFunc: Function?) {
        super.initialize(initData, callbackFunc)
    }

    @JSFunction
    override fun setDetectionEnabledListener(callback: Function?) {
        super.setDetectionEnabledListener(callback)
    }

    @JSFunction
    override fun setDetectionDisabledListener(callback: Function?) {
        super.setDetectionDisabledListener(callback)
    }

    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}
}
