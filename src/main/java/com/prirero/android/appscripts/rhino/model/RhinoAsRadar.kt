/*
 * Lets Rhino scripts drive an AsRadar: start, stop and the listener calls forward to the adaptee.
 * initializeTrackedRegion has no @JSFunction, so only Kotlin code sets the radar id, beacon UUID
 * and BLE flag. Listener registration returns an id from the adaptee that scripts later pass to
 * removeEventListener.
 */
package com.prirero.android.appscripts.rhino.model

import androidx.annotation.VisibleForTesting
import com.prirero.android.appscripts.core.model.AsRadar
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

class RhinoAsRadar : AsScriptableObject<AsRadar>() {
    override fun createAdaptee(): AsRadar {
        return AsRadar()
    }

    //EXPOSED FROM THE ADAPTEE

    override fun jsConstructor() {
        // Empty JavaScript constructor
    }

    fun initializeTrackedRegion(radarId: String?, beaconUuid: String?, shouldMonitorBtle: Boolean?) {
        adaptee.initializeTrackedRegion(radarId, beaconUuid, shouldMonitorBtle)
    }

    @JSFunction
    fun start() {
        adaptee.start()
    }

    @JSFunction
    fun stop() {
        adaptee.stop()
    }

    @JSFunction
    fun addEventListener(eventString: String?, function: Function?): String? {
        // The script function is wrapped by toAsFunctionListener from the base class before the
        // adaptee stores it; the returned id is the handle removeEventListener expects.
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
    fun getTrackedUuid(): String? {
        return adaptee.trackedUuid
    }

    //OBJECT RELATED METHODS OVERRIDE

    override fun toString(): String {
        return adaptee.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RhinoAsRadar) return false
        // Equality and hashCode both rest on the adaptee, so they stay consistent with each other.
        return adaptee == other.adaptee
    }

    override fun hashCode(): Int {
        return adaptee.hashCode()
    }
}
