/*
 * Checks that virtual beacons leave iBeacon-shaped manufacturer data in Robolectric's Bluetooth LE
 * advertiser shadow. One test goes through the device/advertise app script, and the other starts
 * an IBeaconEmitter directly. Both tests enable the shadow adapter and multiple-advertisement
 * support first, then read the last advertised data and compare the payload stored under the Apple
 * key.
 */
package com.prirero.android.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.bluetooth.virtualbeacon.IBeaconEmitter;
import com.prirero.android.bluetooth.virtualbeacon.VirtualBeaconEmitter;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/** Beacons: a script's virtual beacon advertises as an iBeacon (Robolectric's Bluetooth shadows). */
@RunWith(RobolectricTestRunner.class)
public class BeaconsJobsTest {
    /**
     * Shared with DeviceApp's advertise script and BeaconsRangingTest, so the UUID bytes checked
     * here are the ones the script advertises.
     */
    static final String UUID_TEXT = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    @Test
    public void scriptsVirtualBeaconAdvertisesAsAnIBeacon() throws Exception {
        NavApp.start();
        BluetoothAdapter adapter = ((BluetoothManager) PrireRoApplication.getInstance()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Both flags are set before anything starts advertising, so the emitter finds an enabled
        // adapter that offers LE advertising.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // Installs the device scripts and sets AsEvent's eid and pid; device/advertise has to
        // exist before runScript is called.
        DeviceApp.loadScripts();

        AsExecutor.getInstance().runScript(AppScriptInfo.fromPathAndParams("device/advertise", null));
        // The script inserts mark-advertising only from the beacon's start listener, so this waits
        // until advertising has actually begun.
        DeviceApp.awaitMark("advertising");

        AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        byte[] payload = data.getManufacturerSpecificData().get(0x004C);
        assertNotNull("no Apple manufacturer data: " + data, payload);
        UUID uuid = UUID.fromString(UUID_TEXT);
        // The UUID's 16 bytes in big-endian order, most significant long first; for example, the
        // text's leading "2f" becomes the array's first byte, 0x2f.
        byte[] expected = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        // Bytes 0–1 must be the fixed pair that opens an iBeacon payload, and bytes 2–17 the UUID,
        // so the payload is at least 18 bytes long.
        assertArrayEquals(new byte[] {0x02, 0x15}, Arrays.copyOfRange(payload, 0, 2));
        assertArrayEquals(expected, Arrays.copyOfRange(payload, 2, 18));
    }

    @Test
    public void anEmitterGivenOnlyItsUuidAdvertisesAsAnIBeacon() throws Exception {
        NavApp.start();
        BluetoothAdapter adapter = ((BluetoothManager) PrireRoApplication.getInstance()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // A one-element array, so the anonymous callback can set the flag that the await below
        // polls.
        boolean[] started = {false};
        IBeaconEmitter.newInstanceWithIdAndUuid("virtual-beacon", UUID_TEXT).startAdvertising(new VirtualBeaconEmitter.VirtualAdvertisingCallback() {
            @Override
            public void onStartSuccess() {
                started[0] = true;
            }

            @Override
            public void onStartFailure() {
            }
        });
        // The lambda yields null until onStartSuccess has run, which keeps the await polling, for
        // up to 10000 ms.
        NavApp.await("advertising", 10000, () -> started[0] ? true : null);
        AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertArrayEquals(new byte[] {0x02, 0x15}, Arrays.copyOfRange(data.getManufacturerSpecificData().get(0x004C), 0, 2));
    }
}
