package com.prirero.android.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.services.BeaconsDispatcherService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.Callback;
import org.altbeacon.beacon.service.RangingData;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/**
 * Beacons: the sample's beacons script (the menu's "Nearby beacons") gets what AltBeacon ranges in its
 * radar's region, through the dispatcher service, and tracks it. A class of its own: the ServiceManager
 * and BeaconManager singletons keep the first test's Application.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsRangingTest {
    @Test
    public void rangedBeaconReachesTheSampleScriptsRadar() throws Exception {
        PrireRoActivity activity = NavApp.start();
        NavApp.showHome(activity, "nav_home1");
        NavApp.loadEvent();
        Analytics.startFirebase();
        Application app = PrireRoApplication.getInstance();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The system: the app's bind creates the dispatcher service.
        ServiceController<BeaconsDispatcherService> dispatcher = Robolectric.buildService(BeaconsDispatcherService.class);
        Intent intent = new Intent(app, BeaconsDispatcherService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BeaconsDispatcherService.class), dispatcher.get().onBind(intent));

        NavApp.tapMenu(activity, "Nearby beacons");
        NavApp.await("the dispatcher started", () -> shadowOf(app).peekNextStartedService());
        dispatcher.create();
        java.util.Set<?> radars = org.robolectric.util.ReflectionHelpers.getField(dispatcher.get(), "subscribedRadars");
        NavApp.await("the radar started", () -> !radars.isEmpty());
        Region region = BeaconManager.getInstanceForApplication(app).getRangedRegions().iterator().next();

        // As AltBeacon's scan hands on the beacons it ranged in a region.
        Beacon beacon = new Beacon.Builder().setId1(BeaconsJobsTest.UUID_TEXT).setId2("7").setId3("9").setRssi(-60).setTxPower(-59).build();
        new Callback(app.getPackageName()).call(app, "rangingData", new RangingData(Collections.singletonList(beacon), region).toBundle());
        JSONObject props = NavApp.await("tracked", () -> Analytics.queued(Analytics.SAMPLE_TOKEN, "Beacon nearby")).getJSONObject("properties");
        assertEquals("7", props.getString("major"));
        assertEquals("9", props.getString("minor"));

        // The sample's manifest lists iBeacons: Settings shows the switches, and they stop and start the radar.
        NavApp.tapMenu(activity, "Settings");
        android.view.View settings = NavApp.awaitTop(activity, com.prirero.android.fragments.SettingsFragment.TAG).getView();
        NavApp.await("the beacon switch", () -> NavApp.find(settings, "Beacon detection")).performClick();
        NavApp.await("the radar stopped", () -> radars.isEmpty());
        NavApp.find(settings, "Beacon detection").performClick();
        NavApp.await("the radar started again", () -> !radars.isEmpty());
    }
}
