package com.prirero.android.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.services.BeaconsDispatcherService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.Callback;
import org.altbeacon.beacon.service.RangingData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/**
 * Beacons: a script's radar gets what AltBeacon ranges in its region, through the dispatcher service.
 * A class of its own: the ServiceManager and BeaconManager singletons keep the first test's Application.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsRangingTest {
    @Test
    public void rangedBeaconReachesTheScriptsRadar() throws Exception {
        NavApp.start();
        Application app = PrireRoApplication.getInstance();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The system: the app's bind creates the dispatcher service.
        ServiceController<BeaconsDispatcherService> dispatcher = Robolectric.buildService(BeaconsDispatcherService.class);
        Intent intent = new Intent(app, BeaconsDispatcherService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BeaconsDispatcherService.class), dispatcher.get().onBind(intent));
        DeviceApp.loadScripts();

        AsExecutor.getInstance().runScript(AppScriptInfo.fromPathAndParams("device/radar", null));
        NavApp.await("the dispatcher started", () -> shadowOf(app).peekNextStartedService());
        dispatcher.create();
        DeviceApp.awaitMark("radar");

        // As AltBeacon's scan hands on the beacons it ranged in a region.
        Region region = BeaconManager.getInstanceForApplication(app).getRangedRegions().iterator().next();
        Beacon beacon = new Beacon.Builder().setId1(BeaconsJobsTest.UUID_TEXT).setId2("7").setId3("9").setRssi(-60).setTxPower(-59).build();
        new Callback(app.getPackageName()).call(app, "rangingData", new RangingData(Collections.singletonList(beacon), region).toBundle());
        DeviceApp.awaitMark(BeaconsJobsTest.UUID_TEXT + "-7-9");
    }
}
