package com.prirero.android.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.google.common.base.MoreObjects;

import java.util.UUID;

/**
 * One sighting of a BLE device during a scan for a service UUID, with its signal strength.
 */
public class RangedBleDevice {

    private final UUID uuid;
    private final BluetoothDevice bluetoothDevice;
    private final int rssi;

    public RangedBleDevice(UUID uuid, BluetoothDevice bluetoothDevice, int rssi) {
        this.uuid = uuid;
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    /**
     * The service UUID the scan was filtered on.
     */
    public UUID getUuid() {
        return uuid;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("uuid", uuid)
                .add("bluetoothDevice", bluetoothDevice)
                .add("rssi", rssi)
                .toString();
    }
}
