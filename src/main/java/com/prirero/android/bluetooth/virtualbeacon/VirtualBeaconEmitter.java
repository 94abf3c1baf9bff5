package com.prirero.android.bluetooth.virtualbeacon;

import androidx.annotation.NonNull;

/**
 * Something that makes this device advertise itself as a beacon. The result of a start is
 * reported through the callback.
 */
public interface VirtualBeaconEmitter {

    void startAdvertising(@NonNull VirtualAdvertisingCallback virtualAdvertisingCallback);

    void stopAdvertising();

    interface VirtualAdvertisingCallback {
        void onStartSuccess();

        void onStartFailure();
    }
}
