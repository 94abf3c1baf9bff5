/*
 * Advertises an iBeacon through AltBeacon's BeaconTransmitter. The constructors build the Beacon,
 * with the UUID as id1, major and minor as id2 and id3, and a fixed manufacturer and TX power,
 * together with the parser that lays it out. startAdvertising creates a fresh transmitter from the
 * stored beacon and parser, then forwards the transmitter's success or failure to the
 * VirtualAdvertisingCallback. stopAdvertising stops the transmitter from the last start and does
 * nothing before any start.
 */
package com.prirero.android.bluetooth.virtualbeacon;

import android.annotation.TargetApi;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.PrireRoApplication;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

@TargetApi(21)
public class IBeaconEmitter implements VirtualBeaconEmitter {

    /**
     * In AltBeacon layout syntax, bytes 2-3 must match 0215, identifier fields of 16, 2 and 2
     * bytes sit at 4-19, 20-21 and 22-23, and byte 24 holds the power.
     */
    public static final String BEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    public static final int BEACON_TX_POWER = -56;
    public static final int BEACON_MANUFACTURER = 0x004C;

    /**
     * This field is set in every constructor, including the private one, so the application
     * instance must exist before any emitter is created.
     */
    private PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();

    private Beacon beacon;
    private BeaconTransmitter beaconTransmitter;

    private BeaconParser beaconParser;

    @VisibleForTesting
    public IBeaconEmitter(String id, String uuid) {
        // The layout needs three identifiers: major and minor are 0 here, as a script's virtual
        // beacon gets without them; the four-argument constructor sets id2 and id3 from its own.
        beacon = new Beacon.Builder()
                .setBluetoothName(id)
                .setId1(uuid)
                .setId2("0")
                .setId3("0")
                .setManufacturer(BEACON_MANUFACTURER)
                .setTxPower(BEACON_TX_POWER)
                .build();

        // Both public constructors use the same layout; setBeaconParser can replace the parser in
        // tests.
        beaconParser = new BeaconParser()
                .setBeaconLayout(BEACON_LAYOUT);
    }

    @VisibleForTesting
    public IBeaconEmitter(String id, String uuid, String major, String minor) {
        // Here major and minor become id2 and id3, which the layout places in the two-byte fields
        // at bytes 20-21 and 22-23.
        beacon = new Beacon.Builder()
                .setBluetoothName(id)
                .setId1(uuid)
                .setId2(major)
                .setId3(minor)
                .setManufacturer(BEACON_MANUFACTURER)
                .setTxPower(BEACON_TX_POWER)
                .build();

        beaconParser = new BeaconParser()
                .setBeaconLayout(BEACON_LAYOUT);
    }

    /**
     * Leaves beacon, parser and transmitter null. Only newEmptyInstanceForTesting calls it, so a
     * test must set them before startAdvertising.
     */
    private IBeaconEmitter() {
    }

    @SuppressWarnings("unused")
    public static IBeaconEmitter newInstanceWithIdAndUuid(@NonNull String id,
                                                          @NonNull String uuid) {
        Preconditions.checkNotNull(id, "Id is NULL!");
        Preconditions.checkNotNull(uuid, "Uuid is NULL!");
        return new IBeaconEmitter(id, uuid);
    }

    public static IBeaconEmitter newInstanceWithIdUuidMajorAndMinor(@NonNull String id,
                                                                    @NonNull String uuid,
                                                                    @NonNull String major,
                                                                    @NonNull String minor) {
        Preconditions.checkNotNull(id, "Id is NULL!");
        Preconditions.checkNotNull(uuid, "Uuid is NULL!");
        Preconditions.checkNotNull(major, "Major is NULL!");
        Preconditions.checkNotNull(minor, "Minor is NULL!");
        return new IBeaconEmitter(id, uuid, major, minor);
    }

    @SuppressWarnings("unused")
    @VisibleForTesting
    public static IBeaconEmitter newEmptyInstanceForTesting() {
        return new IBeaconEmitter();
    }

    @Override
    public void startAdvertising(@NonNull final VirtualAdvertisingCallback callback) {
        Preconditions.checkNotNull(callback, "VirtualAdvertisingCallback is NULL!");
        // A new transmitter is made on every start and replaces the field, so stopAdvertising
        // reaches only the latest one.
        beaconTransmitter = new BeaconTransmitter(prireRoApplication, beaconParser);
        beaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                callback.onStartSuccess();
            }

            @Override
            public void onStartFailure(int errorCode) {
                // errorCode is dropped; callers only learn that the start failed.
                callback.onStartFailure();
            }
        });

    }


    @Override
    public void stopAdvertising() {
        // The field stays null until startAdvertising or setBeaconTransmitter runs, so stopping
        // first does nothing.
        if (beaconTransmitter != null) {
            beaconTransmitter.stopAdvertising();
        }
    }

    @VisibleForTesting
    public void setBeaconParser(BeaconParser beaconParser) {
        this.beaconParser = beaconParser;
    }

    @VisibleForTesting
    public void setBeaconTransmitter(BeaconTransmitter beaconTransmitter) {
        this.beaconTransmitter = beaconTransmitter;
    }

    @VisibleForTesting
    public void setBeacon(Beacon beacon) {
        this.beacon = beacon;
    }

}
