/*
 * Exposes an AsBeacon to Rhino scripts as read-only properties, each getter forwarding to the
 * adaptee built by createAdaptee. Kotlin code fills it through initialize with an AltBeacon
 * Beacon, and equality, hashing and text form are all delegated to the adaptee.
 */
package com.prirero.android.appscripts.rhino.model

import com.prirero.android.appscripts.core.model.AsBeacon
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.altbeacon.beacon.Beacon
import org.mozilla.javascript.annotations.JSGetter

class RhinoAsBeacon : AsScriptableObject<AsBeacon>() {
    override fun createAdaptee(): AsBeacon {
        return AsBeacon()
    }

    //EXPOSED FROM THE ADAPTEE

    override fun jsConstructor() {
        // Empty JavaScript constructor
    }

    fun initialize(altBeacon: Beacon) {
        adaptee.initialize(altBeacon)
    }

    @get:JSGetter
    val uuid: String?
        get() = adaptee.uuid

    @get:JSGetter
    val major: Int
        get() = adaptee.major

    @get:JSGetter
    val minor: Int
        get() = adaptee.minor

    @get:JSGetter
    val proximity: String?
        get() = adaptee.proximity

    @get:JSGetter
    val accuracy: Double
        get() = adaptee.accuracy

    @get:JSGetter
    val rssi: Int
        get() = adaptee.rssi

    //OBJECT RELATED METHODS OVERRIDE

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RhinoAsBeacon) return false
        // Two wrappers are equal when their adaptees are, and hashCode follows the same rule.
        return adaptee == other.adaptee
    }

    override fun hashCode(): Int {
        return adaptee.hashCode()
    }

    override fun toString(): String {
        return adaptee.toString()
    }
}
