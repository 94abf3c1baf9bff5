/*
 * A Bluetooth LE device seen during ranging, exposed to scripts; initialize copies the ranged uuid
 * and rssi plus the Android device's name and address, and equality covers all four values.
 */
package com.prirero.android.appscripts.core.model

import com.google.common.base.MoreObjects
import com.google.common.base.Objects
import com.prirero.android.appscripts.core.context.JsObject
import com.prirero.android.appscripts.core.context.JsObjectSelfAdapter
import com.prirero.android.bluetooth.RangedBleDevice

class AsBleDevice : JsObject, JsObjectSelfAdapter {
    /**
     * Each property stays null, or 0 for rssi, until initialize runs; the private setters mean
     * only this class can change them.
     */
    var uuid: String? = null
        private set
    var identifier: String? = null
        private set
    var rssi = 0
        private set
    var deviceIdentifier: String? = null
        private set

    fun initialize(rangedBleDevice: RangedBleDevice) {
        val bluetoothDevice = rangedBleDevice.bluetoothDevice
        this.uuid = rangedBleDevice.uuid.toString()
        // BluetoothDevice.getName can return null, so identifier may stay null even after
        // initialize.
        this.identifier = bluetoothDevice.name
        this.rssi = rangedBleDevice.rssi
        // The hardware address of the device.
        this.deviceIdentifier = bluetoothDevice.address
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is AsBleDevice) {
            return false
        }
        val other = obj

        // Unlike AsBeacon, rssi is part of equality, so the same device reported with a new signal
        // strength is unequal to its earlier reading; hashCode uses the same four fields.
        return Objects.equal(this.uuid, other.uuid) && Objects.equal(this.identifier, other.identifier) && Objects
                .equal(this.deviceIdentifier, other.deviceIdentifier) && Objects.equal(this.rssi, other.rssi)
    }

    override fun hashCode(): Int {
        return Objects.hashCode(this.uuid, this.identifier, this.rssi, this.deviceIdentifier)
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("uuid", uuid)
                .add("identifier", identifier)
                .add("rssi", rssi)
                .add("deviceIdentifier", deviceIdentifier)
                .toString()
    }

    companion object {

        private const val serialVersionUID = 5185673716866921539L
    }

}
