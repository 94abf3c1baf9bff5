/*
 * Advertises a BLE service UUID under an adapter name taken from the id, as a
 * VirtualBeaconEmitter. startAdvertising looks up the Bluetooth manager, then the adapter, then
 * the LE advertiser, and calls onStartFailure on the caller's callback if any of them is missing.
 * Otherwise the system advertiser reports back through an AdvertiseCallback that forwards success
 * or failure. The callback and the advertiser are kept in fields so that stopAdvertising can stop
 * the same advertisement, and the test setters replace these fields directly.
 */
package com.prirero.android.bluetooth.virtualbeacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.PrireRoApplication;

@TargetApi(21)
public class BleEmitter implements VirtualBeaconEmitter {
    /**
     * Longer ids are cut to this length: the id "ABCDEFGHIJ" gives the adapter name "ABCDEFGH",
     * and a shorter id is used whole.
     */
    public static final int MAX_BLE_DEVICE_NAME_LENGTH = 8 ;

    private AdvertiseCallback advertiseCallback;

    private PrireRoApplication prireRoApplication;
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;

    /**
     * Passed to setTimeout; 0 means advertising runs until it is stopped.
     */
    public static final int BLE_TIMEOUT = 0;

    private String id;
    private String uuid;

    @VisibleForTesting
    public BleEmitter(String id, String uuid) {
        prireRoApplication = PrireRoApplication.getInstance();
        this.id = id;
        this.uuid = uuid;
    }

    public static BleEmitter newInstanceWithIdAndUuid(@NonNull String id, @NonNull String uuid) {
        Preconditions.checkNotNull(id, "Id is NULL!");
        Preconditions.checkNotNull(uuid, "Uuid is NULL!");
        return new BleEmitter(id, uuid);
    }

    /**
     * Setup the advertising profile and start advertising BluetoothLE
     *
     * @param virtualAdvertisingCallback with success and failure callbacks
     */
    @Override
    public void startAdvertising(@NonNull final VirtualAdvertisingCallback virtualAdvertisingCallback) {
        Preconditions.checkNotNull(virtualAdvertisingCallback, "VirtualAdvertisingCallback is NULL!");

        BluetoothManager bluetoothManager =
                (BluetoothManager) prireRoApplication.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                // Setup the advertise profile
                bluetoothAdapter.setName(id.substring(0, Math.min(id.length(), MAX_BLE_DEVICE_NAME_LENGTH)));
                AdvertiseSettings advertiseSettings = buildAdvertiseSettings();
                AdvertiseData advertiseData = buildAdvertiseData();
                // This must run before startAdvertising below, which passes the advertiseCallback
                // field that this call assigns.
                initAdvertiseCallback(virtualAdvertisingCallback);

                // Starting advertising
                bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                if (bluetoothLeAdvertiser != null) {
                    // The result arrives asynchronously through advertiseCallback, not as a return
                    // value.
                    bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
                } else {
                    virtualAdvertisingCallback.onStartFailure();
                }
            } else {
                virtualAdvertisingCallback.onStartFailure();
            }
        } else {
            virtualAdvertisingCallback.onStartFailure();
        }
    }

    /**
     * Uses the ADVERTISE_MODE_LOW_POWER mode and no advertising timeout.
     *
     * @return AdvertiseSettings given the settings
     */
    @VisibleForTesting
    public AdvertiseSettings buildAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
        settingsBuilder.setTimeout(BLE_TIMEOUT);
        return settingsBuilder.build();
    }

    /**
     * Make an advertise data with uuid
     *
     * @return AdvertiseData given the uuid
     */
    @VisibleForTesting
    public AdvertiseData buildAdvertiseData() {
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // ParcelUuid.fromString throws IllegalArgumentException if uuid is not in standard UUID
        // form.
        dataBuilder.addServiceUuid(ParcelUuid.fromString(uuid));
        // The device name included here is the truncated id set on the adapter in
        // startAdvertising.
        dataBuilder.setIncludeDeviceName(true);
        return dataBuilder.build();
    }

    @VisibleForTesting
    public void initAdvertiseCallback(final VirtualAdvertisingCallback virtualAdvertisingCallback) {
        // Each call replaces any earlier callback, so stopAdvertising acts only on the most
        // recently started advertisement.
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                virtualAdvertisingCallback.onStartSuccess();
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                // The error code is not passed on; the caller only learns that starting failed.
                virtualAdvertisingCallback.onStartFailure();
            }
        };
    }

    @Override
    public void stopAdvertising() {
        // Both fields are null until startAdvertising reaches the advertiser, so stopping before
        // that does nothing.
        if (bluetoothLeAdvertiser != null && advertiseCallback != null) {
            bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        }
    }

    @VisibleForTesting
    public void setAdvertiseCallback(AdvertiseCallback advertiseCallback) {
        this.advertiseCallback = advertiseCallback;
    }

    @VisibleForTesting
    public void setBluetoothLeAdvertiser(BluetoothLeAdvertiser bluetoothLeAdvertiser) {
        this.bluetoothLeAdvertiser = bluetoothLeAdvertiser;
    }

    @VisibleForTesting
    public void setId(String id) {
        this.id = id;
    }

}
