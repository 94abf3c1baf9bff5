/*
 * Android service that routes beacon ranging and raw Bluetooth LE scan results to subscribed
 * AsRadar objects. On creation it configures and binds to the AltBeacon BeaconManager; once
 * connected, a range notifier passes each region's beacons to a subscribed radar tracking that
 * region. In parallel, an LE scan filtered by one radar's UUID is wrapped in an RxJava Flowable
 * sampled once per second, and devices go to every subscribed radar with that UUID. Radars join
 * and leave a shared set under the instance lock, and callbacks iterate a copy. Clients reach the
 * instance through LocalBinder, and onDestroy stops the scan, unbinds and tells AsBeaconsManager
 * the service is released.
 */
package com.prirero.android.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.base.Preconditions;
import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.context.AsBeaconsManager;
import com.prirero.android.appscripts.core.model.AsRadar;
import com.prirero.android.bluetooth.RangedBleDevice;
import com.prirero.android.listeners.BeaconsServiceCallBack;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconsDispatcherService extends Service implements BeaconConsumer
{
    protected static final String TAG = "BeaconsDispatcherService";
    /**
     * 10 000 ms between location updates; the fastest interval below is half of it, 5 000 ms.
     */
    private static final long LOCATION_UPDATE_INTERVAL_IN_MILLIS = 10 * 1000;
    private static final long FASTEST_LOCATION_UPDATE_INTERVAL_IN_MILLIS = LOCATION_UPDATE_INTERVAL_IN_MILLIS / 2;
    protected BeaconManager beaconManager;
    /**
     * Read when the service object is constructed, so the application singleton must already exist
     * by then.
     */
    private final PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
    private BluetoothManager bluetoothManager;
    private boolean bluetoothStarted;

    /**
     * Built by initBleScanCallback; no scan runs until startBleScan subscribes to it.
     */
    private Flowable<RangedBleDevice> rangedBleDevices;
    /**
     * Disposing this subscription stops the LE scan through the disposable the emitter registers.
     */
    private Disposable rangedDevicesSubscription;
    private final IBinder localBinder = new LocalBinder();

    HashSet<AsRadar> subscribedRadars = new HashSet<>();

    public BeaconsDispatcherService()
    {
        // Taken from the application context in the constructor, before onCreate;
        // setBluetoothManager can replace it.
        bluetoothManager = (BluetoothManager) prireRoApplication.getSystemService(BLUETOOTH_SERVICE);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        bindToBeaconService();
    }

    /**
     * Binds the client to {@link BeaconManager}, which is used by {@link AsBeaconsManager}
     * to control starting/stopping of ranging for particular {@link Region}s.
     */
    protected void bindToBeaconService()
    {
        try
        {
            beaconManager = BeaconManager.getInstanceForApplication(this);
            // Scans last 5 000 ms in the foreground, with 50 000 ms between scans in the
            // background.
            beaconManager.setForegroundScanPeriod(TimeUnit.SECONDS.toMillis(5));
            beaconManager.setBackgroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(50));
            // When availability is false, the service reports an initialization error and stops
            // instead of binding, so onBeaconServiceConnect is not reached.
            if (beaconManager.checkAvailability())
            {
                beaconManager.bind(this);
            }
            else
                {
                AsBeaconsManager.onInitializationError("Unable to start: likely Bluetooth is off");
                stopSelf();
            }
        }
        catch (RuntimeException runtimeException)
        {
            AsBeaconsManager.onInitializationError(runtimeException);
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        PrireRoLog.i(TAG, "starting BeaconsDispatcherService");
        // The system will not recreate this service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Defines interaction between the client and this service.
     *
     * @param intent Intent class which describes an intent connection with this service
     * @return the {@link #localBinder}
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return this.localBinder;
    }

    /**
     * Called once the {@link #beaconManager} service is connected: registers the range notifier and
     * calls {@link AsBeaconsManager#onBeaconServiceFullyInitialized()} when the service manager reports
     * the connection.
     */
    @Override
    public void onBeaconServiceConnect()
    {
        beaconManager.setRangeNotifier(new RangeNotifier()
        {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
            {
                AsRadar asRadar = null;
                // The first subscribed radar whose region equals the ranged region wins; with
                // several such radars, set iteration order picks which one receives the beacons.
                for (AsRadar radar : copySubscribedRadars())
                {
                    if (radar.getTrackedRegion().equals(region))
                    {
                        asRadar = radar;
                        break;
                    }
                }

                // Beacons for a region that no subscribed radar tracks are dropped.
                if (asRadar != null)
                {
                    asRadar.notifyRangedBeacons(beacons);
                }
            }
        });

        // AsBeaconsManager is told the service is fully initialized only when ServiceManager
        // reports its own connection, not at this point.
        ServiceManager.getInstance().addServiceConnectedCallBack(new BeaconsServiceCallBack()
        {
            @Override
            public void onServiceConnected()
            {
                AsBeaconsManager.onBeaconServiceFullyInitialized();
            }
        });
    }

    public void startRangingRadar(AsRadar asRadar)
    {
        Region region = asRadar.getTrackedRegion();
        Collection<Region> rangedRegions = beaconManager.getRangedRegions();
        // If the region is already being ranged, the method returns without subscribing or
        // notifying, so a second radar for an equal region gets no notifyStarted and no beacons.
        if (rangedRegions.contains(region))
        {
            return;
        }
        try
        {
            // The radar is subscribed and told it started only after ranging starts; on
            // RemoteException it stays unsubscribed and receives the error.
            beaconManager.startRangingBeaconsInRegion(region);
            subscribeRadar(asRadar);
            asRadar.notifyStarted();
        }
        catch (RemoteException e)
        {
            asRadar.notifyError(e);
        }
    }

    public void stopRangingRadar(AsRadar asRadar)
    {
        Region region = asRadar.getTrackedRegion();
        try
        {
            // Unsubscription and notifyStopped happen only if stopping succeeds; on
            // RemoteException the radar stays subscribed.
            beaconManager.stopRangingBeaconsInRegion(region);
            unsubscribeRadar(asRadar);
            asRadar.notifyStopped();
        }
        catch (RemoteException e)
        {
            asRadar.notifyError(e);
        }
    }

    public void startBluetoothLowEnergyScan(@NonNull AsRadar asRadar)
    {
        Preconditions.checkNotNull(asRadar, "AsRadar is NULL!");
        Preconditions.checkNotNull(bluetoothManager, "BluetoothManager is NULL!");
        // Verify throws VerifyException here, unlike the NullPointerException from the
        // Preconditions checks above.
        Verify.verifyNotNull(asRadar.getTrackedRegion(), "TrackedRegion is NULL!");

        // The settings check is asynchronous, and the scan below starts without waiting for its
        // result.
        displayLocationSettingsRequestIfNeeded();
        // One scan runs at a time: starting a radar with a different UUID disposes the previous
        // scan, and the earlier radar stays subscribed but no longer receives devices.
        stopBleScan();
        subscribeRadar(asRadar);
        initBleScanCallback(getAsRadarUuid(asRadar));
        startBleScan();
        asRadar.notifyStarted();
    }

    @VisibleForTesting
    public void displayLocationSettingsRequestIfNeeded()
    {
        SettingsClient settingsClient = LocationServices.getSettingsClient(prireRoApplication);
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(LOCATION_UPDATE_INTERVAL_IN_MILLIS);
        locationRequest.setFastestInterval(FASTEST_LOCATION_UPDATE_INTERVAL_IN_MILLIS);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest).build();
        Task<LocationSettingsResponse> locationSettingsTask = settingsClient.checkLocationSettings(locationSettingsRequest);

        locationSettingsTask.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>()
        {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {
                showInformationLog("BLE location settings is satisfied.");
            }
        });

        locationSettingsTask.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                // The failure is cast to ApiException to read its status code.
                int statusCode = ((ApiException) e).getStatusCode();

                switch (statusCode)
                {
                    // A service cannot show the resolution dialog, so the ResolvableApiException
                    // is sent as a serializable extra on a local broadcast with action
                    // "PrireRo#LocationSettingsRequired" for a listener to resolve.
                    case CommonStatusCodes.RESOLUTION_REQUIRED: //6
                        Timber.w("BLE Location settings is not satisfied. Attempting to upgrade location settings");
                        ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                        Intent locationSettingsDialogIntent = new Intent("PrireRo#LocationSettingsRequired");
                        locationSettingsDialogIntent.putExtra("ResolvableApiException", resolvableApiException);
                        LocalBroadcastManager.getInstance(prireRoApplication).sendBroadcast(locationSettingsDialogIntent);
                        break;
                    // Settings that cannot be changed are reported only with a toast; any other
                    // status code is ignored.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: //8502
                        Toast.makeText(prireRoApplication, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    @VisibleForTesting
    public synchronized void subscribeRadar(AsRadar asRadar)
    {
        subscribedRadars.add(asRadar);
    }

    @VisibleForTesting
    public UUID getAsRadarUuid(AsRadar asRadar)
    {
        return asRadar.getTrackedRegion().getId1().toUuid();
    }

    @VisibleForTesting
    public void initBleScanCallback(UUID uuid)
    {
        // The LE scan starts separately for each subscriber, when it subscribes, and stops when
        // that subscription is disposed.
        rangedBleDevices = Flowable.<RangedBleDevice>create(emitter -> {
            UUID[] uuids = new UUID[]{uuid};
            // Every advertisement is emitted. LATEST keeps only the newest item when downstream is
            // slow, and sample(1, SECONDS) passes on at most the latest item per second. For
            // example, ten advertisements within one second yield a single notifyNewDevice call.
            BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> emitter.onNext(new RangedBleDevice(uuid, device, rssi));
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            bluetoothAdapter.startLeScan(uuids, leScanCallback);

            // stopLeScan receives the same callback instance that was passed to startLeScan.
            emitter.setDisposable(Disposables.fromAction(() -> bluetoothAdapter.stopLeScan(leScanCallback)));
        }, BackpressureStrategy.LATEST).sample(1, TimeUnit.SECONDS);
    }

    private void notifyNewDevice(RangedBleDevice rangedBleDevice)
    {
        // Unlike ranging, every subscribed radar whose UUID matches receives the device.
        for (AsRadar asRadar : copySubscribedRadars())
        {
            if (asRadar.getTrackedRegion().getId1().toUuid().equals(rangedBleDevice.getUuid()))
            {
                asRadar.notifyRangedBle(rangedBleDevice);
            }
        }
    }

    public void stopBluetoothLowEnergyScan(@NonNull AsRadar asRadar)
    {
        Preconditions.checkNotNull(asRadar, "AsRadar is NULL!");
        Preconditions.checkNotNull(bluetoothManager, "BluetoothManager is NULL!");

        unsubscribeRadar(asRadar);
        asRadar.notifyStopped();
        // The shared scan is stopped even if other subscribed radars still use the same UUID.
        stopBleScan();
    }

    @VisibleForTesting
    public void startBleScan()
    {
        // initBleScanCallback must have run first; a stream error is logged and ends delivery
        // until a new subscription.
        rangedDevicesSubscription = rangedBleDevices.subscribe(this::notifyNewDevice, Timber::e);
    }

    @VisibleForTesting
    public void stopBleScan()
    {
        // The field is not cleared, so a later call disposes the same subscription again.
        if (rangedDevicesSubscription != null) rangedDevicesSubscription.dispose();
    }

    @VisibleForTesting
    public synchronized boolean unsubscribeRadar(AsRadar asRadar)
    {
        // Returns whether the radar was present in the set.
        return subscribedRadars.remove(asRadar);
    }

    // The ranging and BLE callbacks run on other threads: they go through a copy taken under the
    // lock that subscribing and unsubscribing hold.
    private synchronized HashSet<AsRadar> copySubscribedRadars()
    {
        return new HashSet<>(subscribedRadars);
    }


    public class LocalBinder extends Binder
    {
        /**
         * Package-private, so only code in this package can reach the service through the binder.
         */
        BeaconsDispatcherService getService()
        {
            return BeaconsDispatcherService.this;
        }
    }

    @Override
    public void onDestroy()
    {
        PrireRoLog.i(TAG, "finishing BeaconsDispatcherService");
        stopBleScan();
        // The isBound check lets this run after releaseResourcesAndStopSelf has already unbound,
        // or after binding failed.
        if (beaconManager != null && beaconManager.isBound(this))
        {
            beaconManager.unbind(this);
        }
        super.onDestroy();
        // AsBeaconsManager is notified only after the framework's onDestroy has run.
        AsBeaconsManager.onBeaconServiceReleased();
    }

    /**
     * Stops ranging in every region, unbinds, removes the notifier, optionally turns the Bluetooth
     * adapter off, then stops the service. A region that fails to stop is logged, and the loop
     * continues with the rest.
     */
    protected void releaseResourcesAndStopSelf()
    {
        // stop ranging
        Collection<Region> rangedRegions = beaconManager.getRangedRegions();
        for (Region region : rangedRegions)
        {
            try
            {
                beaconManager.stopRangingBeaconsInRegion(region);
            }
            catch (RemoteException e)
            {
                PrireRoLog.e(TAG, "Unable to stop leaking 'Radar': " + region);
            }
        }

        // unbind from BeaconsService
        beaconManager.unbind(this);

        // remove the range notifier
        beaconManager.setRangeNotifier(null);

        if (bluetoothStarted)
        {
            // stop BLE
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // disable() returning true means shutdown has begun; the receiver waits for STATE_OFF
            // and then unregisters itself.
            if (bluetoothAdapter.disable())
            {
                BroadcastReceiver bReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        String action = intent.getAction();
                        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                        {
                            // ERROR is the fallback when the intent has no state extra, so the
                            // receiver does not unregister on it.
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                            if (state == BluetoothAdapter.STATE_OFF)
                            {
                                prireRoApplication.unregisterReceiver(this);
                            }
                        }
                    }
                };
                prireRoApplication.registerReceiver(bReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
            else
            {
                PrireRoLog.e(TAG, "Unable Stop BLE");
            }
        }

        // stop self
        this.stopSelf();
    }

    @VisibleForTesting
    public void showInformationLog(String message)
    {
        Timber.i(message);
    }

    @VisibleForTesting
    public void setBluetoothManager(BluetoothManager bluetoothManager)
    {
        this.bluetoothManager = bluetoothManager;
    }

    @VisibleForTesting
    public void setBeaconManager(BeaconManager beaconManager)
    {
        this.beaconManager = beaconManager;
    }

    @VisibleForTesting
    public void setSubscribedRadars(HashSet<AsRadar> subscribedRadars)
    {
        this.subscribedRadars = subscribedRadars;
    }
}
