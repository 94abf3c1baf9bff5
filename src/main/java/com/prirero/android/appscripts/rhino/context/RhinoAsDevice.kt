/*
 * Exposes device information and a few device actions to Rhino scripts on top of an AsDevice
 * adaptee. Most members are read-only properties that forward to the AsDeviceCommonAdapter
 * defaults. steps and distance bypass the adapter and call the adaptee directly after converting
 * the callback to an AsFunction.
 */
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
    
    /**
     * The hard cast cannot fail, since NativeObject implements Map; a null params stays null.
     */
    @JSFunction
    fun permissions(params: NativeObject?, callBackFunction: Function?) = super.permissions(params as Map<*, *>?, callBackFunction)

    @JSFunction
    override fun checkFingerprintSupported(function: Function?) = super.checkFingerprintSupported(function)

    /**
     * Timestamps are Double? because JavaScript numbers are doubles; they reach getSteps
     * unconverted, with null kept as null.
     */
    @JSFunction
    fun steps(startTimestamp: Double?, endTimestamp: Double?, callback: Function?) = adaptee.getSteps(startTimestamp, endTimestamp, callback.toAsFunction())

    /**
     * Same shape as steps, forwarding to getDistance.
     */
    @JSFunction
    fun distance(startTimestamp: Double?, endTimestamp: Double?, callback: Function?) = adaptee.getDistance(startTimestamp, endTimestamp, callback.toAsFunction())

    /**
     * Rhino derives the property name from the getter by dropping get and lowercasing the next
     * letter, so getIbeacons is read in scripts as ibeacons.
     */
    @get:JSGetter
    override val ibeacons: JsObjectAdapter<AsBeaconsManager>? get() {
        return super<AsDeviceCommonAdapter>.ibeacons
    }


    @get:JSGetter
    override val type: String? get() {
        return super<AsDeviceCommonAdapter>.type
    }



    @get:JSGetter
    override val locale: String? get() {
        return super<AsDeviceCommonAdapter>.locale
    }

    @get:JSGetter
    override val modelCode: String? get() {
        return super<AsDeviceCommonAdapter>.modelCode
    }



    /**
     * Declared as a function rather than a property, yet the same naming rule applies:
     * getIsIn24HourFormat is read in scripts as the property isIn24HourFormat.
     */
    @JSGetter
    override fun getIsIn24HourFormat(): Boolean {
        return super<AsDeviceCommonAdapter>.getIsIn24HourFormat()
    }



    @get:JSGetter
    override val language: String? get() {
        return super<AsDeviceCommonAdapter>.language
    }


    @get:JSGetter
    override val id: String? get() {
        return super<AsDeviceCommonAdapter>.id
    }


    @get:JSGetter
    override val modelName: String? get() {
        return super<AsDeviceCommonAdapter>.modelName
    }

    @get:JSGetter
    override val orientation: String? get() {
        return super<AsDeviceCommonAdapter>.orientation
    }

    @get:JSGetter
    override val webViewVersion: String? get() {
        return super<AsDeviceCommonAdapter>.webViewVersion
    }

    @get:JSGetter
    override val platform: String? get() {
        return super<AsDeviceCommonAdapter>.platform
    }

    @get:JSGetter
    override val timezone: String? get() {
        return super<AsDeviceCommonAdapter>.timezone
    }

    /**
     * Read in scripts as isOnline by the same rule.
     */
    @JSGetter
    override fun getIsOnline(): Boolean {
        return super<AsDeviceCommonAdapter>.getIsOnline()
    }



    @get:JSGetter
    override val sharing: JsObjectAdapter<AsSharing>? get() {
        return super<AsDeviceCommonAdapter>.sharing
    }

    /**
     * The adaptee comes from the inherited createAdaptee.
     */
    override fun createAdaptee() = super.createAdaptee()

    /**
     * Empty script-side constructor, so new does no setup.
     */
    override fun jsConstructor() {}
}
