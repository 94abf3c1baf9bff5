package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsDeviceCommonAdapter
import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.AsBeaconsManager
import com.prirero.android.appscripts.core.context.AsDevice
import com.prirero.android.appscripts.core.context.AsSharing
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

class RhinoAsDevice : AsScriptableObject<AsDevice>(), AsDeviceCommonAdapter<Function> {

    @JSFunction
    override fun showOpenSourceLibraries() = super.showOpenSourceLibraries()
    
    @JSFunction
    fun permissions(params: NativeObject?, callBackFunction: Function?) = super.permissions(params as Map<*, *>?, callBackFunction)

    @JSFunction
    override fun checkFingerprintSupported(function: Function?) = super.checkFingerprintSupported(function)

    @JSFunction
    fun steps(startTimestamp: Double?, endTimestamp: Double?, callback: Function?) = adaptee.getSteps(startTimestamp, endTimestamp, callback.toAsFunction())

    @JSFunction
    fun distance(startTimestamp: Double?, endTimestamp: Double?, callback: Function?) = adaptee.getDistance(startTimestamp, endTimestamp, callback.toAsFunction())

    @JSGetter
    override fun getIbeacons(): JsObjectAdapter<AsBeaconsManager>? {
        return super<AsDeviceCommonAdapter>.getIbeacons()
    }


    @JSGetter
    override fun getType(): String? {
        return super<AsDeviceCommonAdapter>.getType()
    }



    @JSGetter
    override fun getLocale(): String? {
        return super<AsDeviceCommonAdapter>.getLocale()
    }

    @JSGetter
    override fun getModelCode(): String? {
        return super<AsDeviceCommonAdapter>.getModelCode()
    }



    @JSGetter
    override fun getIsIn24HourFormat(): Boolean {
        return super<AsDeviceCommonAdapter>.getIsIn24HourFormat()
    }



    @JSGetter
    override fun getLanguage(): String? {
        return super<AsDeviceCommonAdapter>.getLanguage()
    }


    @JSGetter
    override fun getId(): String? {
        return super<AsDeviceCommonAdapter>.getId()
    }


    @JSGetter
    override fun getModelName(): String? {
        return super<AsDeviceCommonAdapter>.getModelName()
    }

    @JSGetter
    override fun getOrientation(): String? {
        return super<AsDeviceCommonAdapter>.getOrientation()
    }

    @JSGetter
    override fun getWebViewVersion(): String? {
        return super<AsDeviceCommonAdapter>.getWebViewVersion()
    }

    @JSGetter
    override fun getPlatform(): String? {
        return super<AsDeviceCommonAdapter>.getPlatform()
    }

    @JSGetter
    override fun getTimezone(): String? {
        return super<AsDeviceCommonAdapter>.getTimezone()
    }

    @JSGetter
    override fun getIsOnline(): Boolean {
        return super<AsDeviceCommonAdapter>.getIsOnline()
    }



    @JSGetter
    override fun getSharing(): JsObjectAdapter<AsSharing>? {
        return super<AsDeviceCommonAdapter>.getSharing()
    }

    /**
     * Rhino's script-side constructor hook; it sets nothing up.
     */
    override fun jsConstructor() {}
}
