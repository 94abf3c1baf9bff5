/*
 * Lets Rhino scripts control an AsVirtualBeacon: the annotated start, stop and listener calls plus
 * the isBTLE and isAdvertising properties forward to the adaptee. Setup calls (initialize,
 * setMajor, setMinor and the two advertiseWith methods) carry no @JSFunction, so Kotlin code
 * configures the beacon before scripts use it.
 */
package com.prirero.android.appscripts.rhino.model

import androidx.annotation.VisibleForTesting
import com.prirero.android.appscripts.core.model.AsVirtualBeacon
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

class RhinoAsVirtualBeacon : AsScriptableObject<AsVirtualBeacon>() {
    override fun createAdaptee(): AsVirtualBeacon {
        return AsVirtualBeacon()
    }

    //EXPOSED FROM THE ADAPTEE

    override fun jsConstructor() {
        // Empty JavaScript constructor
    }

    @get:JSGetter
    val isBTLE: Boolean
        get() = adaptee.isBTLE

    @get:JSGetter
    val isAdvertising: Boolean
        get() = adaptee.isAdvertising

    fun initialize(id: String?, uuid: String?) {
        adaptee.initialize(id, uuid)
    }

    /**
     * Major and minor arrive as strings; any conversion is left to the adaptee.
     */
    fun setMajor(major: String?) {
        adaptee.setMajor(major)
    }

    fun setMinor(minor: String?) {
        adaptee.setMinor(minor)
    }

    fun advertiseWithBle() {
        adaptee.advertiseWithBle()
    }

    fun advertiseWithBeacon() {
        adaptee.advertiseWithBeacon()
    }

    @JSFunction
    fun start() {
        adaptee.start()
    }

    @VisibleForTesting
    fun startBeaconAdvertising() {
        adaptee.startBeaconAdvertising()
    }

    @VisibleForTesting
    fun startBleAdvertising() {
        adaptee.startBleAdvertising()
    }

    @JSFunction
    fun stop() {
        adaptee.stop()
    }

    @VisibleForTesting
    fun stopBeaconAdvertising() {
        adaptee.stopBeaconAdvertising()
    }

    @VisibleForTesting
    fun stopBleAdvertising() {
        adaptee.stopBleAdvertising()
    }

    @JSFunction
    fun addEventListener(eventString: String?, function: Function?): String? {
        // Same listener pattern as the radar: the JS function is wrapped by toAsFunctionListener
        // and the adaptee returns the id for removeEventListener.
        return adaptee.addEventListener(eventString, toAsFunctionListener(function))
    }

    @JSFunction
    fun removeEventListener(listenerId: String?): Boolean {
        return adaptee.removeEventListener(listenerId)
    }

    @JSFunction
    fun removeAllEventListeners(): Boolean {
        return adaptee.removeAllEventListeners()
    }

    @JSGetter
    @VisibleForTesting
    fun getAdvertisedUuid(): String? {
        return adaptee.advertisedUuid
    }
}
