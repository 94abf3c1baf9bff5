/*
 * Exposes an AsBleDevice to Rhino scripts as read-only properties, each forwarding to the adaptee;
 * nothing here sets the values, and equality, hashing and text form are delegated to the adaptee.
 */
package com.prirero.android.appscripts.rhino.model

import com.prirero.android.appscripts.core.model.AsBleDevice
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.annotations.JSGetter

class RhinoAsBleDevice : AsScriptableObject<AsBleDevice>() {
    override fun createAdaptee(): AsBleDevice {
        return AsBleDevice()
    }

    //EXPOSED FROM THE ADAPTEE

    override fun jsConstructor() {
        // Empty JavaScript constructor
    }

    @get:JSGetter
    val uuid: String?
        get() = adaptee.uuid

    @get:JSGetter
    val identifier: String?
        get() = adaptee.identifier

    @get:JSGetter
    val rssi: Int
        get() = adaptee.rssi

    @get:JSGetter
    val deviceIdentifier: String?
        get() = adaptee.deviceIdentifier

    //OBJECT RELATED METHODS OVERRIDE

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RhinoAsBleDevice) return false
        // Two wrappers are equal exactly when their adaptees are, which keeps this in step with
        // hashCode below.
        return adaptee == other.adaptee
    }

    override fun hashCode(): Int {
        return adaptee.hashCode()
    }

    override fun toString(): String {
        return adaptee.toString()
    }
}
