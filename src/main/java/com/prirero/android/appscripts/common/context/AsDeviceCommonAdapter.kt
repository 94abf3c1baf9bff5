/*
 * Exposes an AsDevice object to script. Getters and functions forward to the adaptee that
 * createAdaptee builds. Script callbacks of type F go through toAsFunction before they reach it.
 * Sub-objects such as ibeacons and sharing come back already wrapped as JsObjectAdapter instances.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.AsBeaconsManager
import com.prirero.android.appscripts.core.context.AsDevice
import com.prirero.android.appscripts.core.context.AsSharing
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter
import java.lang.reflect.InvocationTargetException

interface AsDeviceCommonAdapter<F> : JsObjectCommonAdapter<AsDevice, F> {

    @get:JSGetter
    val modelName: String? get() = adaptee.modelName

    @get:JSGetter
    val modelCode: String? get() = adaptee.modelCode

    @get:JSGetter
    val type: String? get() = adaptee.type

    @get:JSGetter
    val webViewVersion: String? get() = adaptee.webViewVersion

    @get:JSGetter
    val orientation: String? get() = adaptee.orientation

    /**
     * Written as a function so that the JVM getter is named getIsOnline. A Kotlin val called
     * isOnline would compile to isOnline() without the get prefix. getIsIn24HourFormat follows the
     * same pattern.
     */
    @JSGetter
    fun getIsOnline(): Boolean = adaptee.isOnline

    @get:JSGetter
    val language: String? get() = adaptee.language

    @get:JSGetter
    val locale: String? get() = adaptee.locale

    @get:JSGetter
    val id: String? get() = adaptee.id

    /**
     * The Throws annotation on the getter declares these checked exceptions so that Java callers
     * can catch whatever the adaptee's accessor raises.
     */
    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val ibeacons: JsObjectAdapter<AsBeaconsManager>?
        get() = adaptee.ibeacons

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val sharing: JsObjectAdapter<AsSharing>?
        get() = adaptee.sharing

    @get:JSGetter
    val platform: String? get() = adaptee.platform

    @JSGetter
    fun getIsIn24HourFormat(): Boolean = adaptee.isIn24HourFormat

    @get:JSGetter
    val timezone: String? get() = adaptee.timezone

    @JSFunction
    fun showOpenSourceLibraries() {
        adaptee.showOpenSourceLibraries()
    }

    @JSFunction
    fun checkFingerprintSupported(callbackFunction: F?) {
        adaptee.checkFingerprintSupported(toAsFunction(callbackFunction))
    }

    fun permissions(params: Map<*, *>?, callbackFunction: F?) {
        adaptee.permissions(params, toAsFunction(callbackFunction))
    }

    override fun createAdaptee() = AsDevice()
}
