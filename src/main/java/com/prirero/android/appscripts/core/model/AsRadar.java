/*
 * Represents a script-visible radar bound to one beacon region. initializeTrackedRegion must run
 * first: it builds a Region from the radar id and beacon UUID and records whether a BLE scan is
 * wanted. start and stop register or unregister this radar with the beacons dispatcher service,
 * doing nothing when the service manager or service is absent. The notify methods wrap ranging
 * results as JS objects on the event loop and trigger the listeners kept per BeaconEvent. Equality
 * and hashing depend only on the tracked region.
 */
package com.prirero.android.appscripts.core.model;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.JsObjectAdapter;
import com.prirero.android.appscripts.core.context.JsAwareObject;
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingListener;
import com.prirero.android.bluetooth.RangedBleDevice;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.concurrent.VoidCallable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalTime;

/**
 * Radars range beacons in a tracked region, optionally scan for BLE devices, and notify
 * start, stop, error and range events to their listeners.
 * <p>
 * Radars have a life cycle of start and stop and you should call start / stop on them to start receiving notifications.
 */
public class AsRadar extends JsAwareObject {

  private static final long serialVersionUID = 6114801890112915085L;

  private static final String TAG = "AsRadar";

  /**
   * The constructor puts a concurrent set under every BeaconEvent, so a lookup for any event never
   * returns null, and listeners can be added or removed while another thread iterates a set.
   */
  private final HashMap<BeaconEvent, Set<AsPendingListener>> eventListeners = new HashMap<>();
  private Region trackedRegion;
  private boolean scanningBtleEnabled;

  public AsRadar() {
    for (BeaconEvent event : BeaconEvent.values()) {
      Set<AsPendingListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
      eventListeners.put(event, listeners);
    }
  }

  public void initializeTrackedRegion(String radarId, String beaconUuid, Boolean shouldMonitorBtle) {
    Preconditions.checkNotNull(radarId, "RadarId is NULL!");
    Preconditions.checkNotNull(beaconUuid, "BeaconUuid is NULL!");
    Preconditions.checkNotNull(shouldMonitorBtle, "ShouldMonitorBtle is NULL!");

    // Major and minor are null, so the region matches every beacon with this UUID whatever its
    // major and minor; an unparseable UUID string makes Identifier.parse throw.
    this.trackedRegion = new Region(radarId, Identifier.parse(beaconUuid), null, null);
    // The Boolean was checked non-null above, so unboxing cannot throw here.
    this.scanningBtleEnabled = shouldMonitorBtle;
  }

  public Region getTrackedRegion() {
    return trackedRegion;
  }

  // Not part of the AppScripts API, used by tests
  @VisibleForTesting
  @NotNull
  public String getTrackedUuid() {
    // Returns the region's unique id, which is the radarId given at initialization, not the beacon
    // UUID; calling it before initializeTrackedRegion fails on the null region.
    return getTrackedRegion().getUniqueId();
  }

  public void start() {
    // Ranging starts before the BLE scan; either step is skipped silently when the dispatcher
    // service is missing.
    startBeaconRadar();
    startBleRadar();
  }

  /** start ranging beacons in the tracked region */
  private void startBeaconRadar() {
    ServiceManager serviceManager = ServiceManager.getInstance();

    if (serviceManager != null && serviceManager.getBeaconsDispatcherService() != null) {
      serviceManager.getBeaconsDispatcherService().startRangingRadar(this);
    }
  }

  /** start a BLE scan when scanning is enabled */
  private void startBleRadar() {
    ServiceManager serviceManager = ServiceManager.getInstance();

    // The scan is gated by the flag set at initialization, and stopBleRadar checks the same flag,
    // so a radar that never scanned never asks to stop scanning.
    if (serviceManager != null && serviceManager.getBeaconsDispatcherService() != null && scanningBtleEnabled) {
      serviceManager.getBeaconsDispatcherService().startBluetoothLowEnergyScan(this);
    }
  }

  public void stop() {
    stopBeaconRadar();
    stopBleRadar();
  }

  /** stop ranging beacons in the tracked region */
  private void stopBeaconRadar() {
    ServiceManager serviceManager = ServiceManager.getInstance();

    if (serviceManager != null && serviceManager.getBeaconsDispatcherService() != null) {
      serviceManager.getBeaconsDispatcherService().stopRangingRadar(this);
    }
  }

  private void stopBleRadar() {
    ServiceManager serviceManager = ServiceManager.getInstance();

    if (serviceManager != null && serviceManager.getBeaconsDispatcherService() != null && scanningBtleEnabled) {
      serviceManager.getBeaconsDispatcherService().stopBluetoothLowEnergyScan(this);
    }
  }

  public String addEventListener(
          String eventString,
          @NonNull AsFunctionListener function) {
    // Unrecognized strings come back as UNDEFINED and are rejected, which also guarantees the map
    // lookup below finds a set.
    BeaconEvent beaconEvent = BeaconEvent.fromEventString(eventString);

    if (beaconEvent == BeaconEvent.UNDEFINED) {
      throw new IllegalArgumentException("Unknown event: " + eventString);
    }

    // @NonNull is not enforced at runtime, so a script can still pass null and gets a clear error
    // here.
    if (function == null) {
      throw new IllegalArgumentException("function is required");
    }

    AsPendingListener pendingListener = toPendingListener(function);
    eventListeners.get(beaconEvent).add(pendingListener);

    // The returned id is the handle that removeEventListener later matches.
    return pendingListener.getId();
  }

  /**
   * Walks every event's set and removes only the first listener whose id matches, returning true;
   * returns false when no set holds that id.
   */
  public boolean removeEventListener(String listenerId) {
    for (Set<AsPendingListener> listeners : eventListeners.values()) {
      for (Iterator<AsPendingListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
        AsPendingListener next = iterator.next();

        if (next.getId().equals(listenerId)) {
          iterator.remove();
          return true;
        }
      }
    }

    return false;
  }

  public boolean removeAllEventListeners() {
    for (Set<AsPendingListener> listeners : eventListeners.values()) {
      listeners.clear();
    }

    // Always reports true, even when no listeners were registered.
    return true;
  }

  public void notifyStarted() {
    notifyEventListeners(BeaconEvent.START, null);
  }

  public void notifyStopped() {
    notifyEventListeners(BeaconEvent.STOP, null);
  }

  public void notifyError(final Object errorMessage) {
    notifyEventListeners(BeaconEvent.ERROR, errorMessage);
  }

  /**
   * Passes the ranged beacons to the listeners on the event loop.
   *
   * @param beacons ranged beacons
   */
  public void notifyRangedBeacons(final Collection<Beacon> beacons) {
    // The lambda captures the collection and converts it only when the event loop runs it,
    // creating one AsBeacon per ranged beacon through the JS engine.
    final VoidCallable rangedBeaconsTask = () -> {
      try {

        List<JsObjectAdapter<AsBeacon>> jsAsBeaconsList = new ArrayList<>(beacons.size());

        for (Beacon beacon : beacons) {
          JsObjectAdapter<AsBeacon> jsBeacon = getJsEngine().newObject(AsBeacon.class);
          jsBeacon.getAdaptee().initialize(beacon);

          jsAsBeaconsList.add(jsBeacon);
        }

        // Each id2 is prefixed with ", ": two beacons with id2 values 100 and 200 log "Ranged
        // beacons: 2, 100, 200 : " followed by the current time.
        if (PrireRoLog.isShowAppLogs()) {
          StringBuilder beaconNames = new StringBuilder();

          for (Beacon b : beacons) {
            beaconNames.append(", ");
            beaconNames.append(b.getId2());
          }

          PrireRoLog.i(TAG,
              "Ranged beacons: " + beacons.size() + beaconNames.toString() + " : " + LocalTime.now());
        }

        // The whole list goes out as one RANGE message, while notifyRangedBle sends a single
        // device object on the same event, so RANGE listeners can receive either shape.
        notifyEventListeners(BeaconEvent.RANGE, jsAsBeaconsList);
      } catch (Exception ex) {
        PrireRoLog.e(TAG, "Unable to pass in range beacons to radar's listeners: " + this, ex);
        notifyError(ex);
      }
    };

    AsExecutor.getInstance().executeOnEventLoop(rangedBeaconsTask);
  }

  /**
   * Passes the ranged BLE device to the listeners on the event loop.
   *
   * @param bleDevice ranged BLE device
   */
  public void notifyRangedBle(final RangedBleDevice bleDevice) {
    final VoidCallable rangedBleTask = () -> {
      try {
        if (PrireRoLog.isShowAppLogs()) {
          PrireRoLog.i(TAG, "Ranged BLE: " + bleDevice + " " + LocalTime.now());
        }

        // One AsBleDevice wrapper is made per call, on the event loop rather than the caller's
        // thread.
        JsObjectAdapter<AsBleDevice> jsBleDevice = getJsEngine().newObject(AsBleDevice.class);
        jsBleDevice.getAdaptee().initialize(bleDevice);

        notifyEventListeners(BeaconEvent.RANGE, jsBleDevice);
      } catch (Exception ex) {
        PrireRoLog.e(TAG, "Unable to pass in range BLE device to radar's listeners: " + this, ex);
        notifyError(ex);
      }
    };

    AsExecutor.getInstance().executeOnEventLoop(rangedBleTask);
  }

  /**
   * Used by NotifyRangedBeaconsCallable and NotifyRangedBleCallable: hand the ranged beacons or BLE
   * device to the radar's listeners (on an event loop).
   */
  static void notifyRadarOfRangedBeacons(AsRadar radar, Collection<Beacon> beacons) {
    // Package-level entry points that only delegate, so callers in this package reach the notify
    // methods through a static call.
    radar.notifyRangedBeacons(beacons);
  }

  static void notifyRadarOfRangedBle(AsRadar radar, RangedBleDevice bleDevice) {
    radar.notifyRangedBle(bleDevice);
  }

  protected void notifyEventListeners(BeaconEvent event, Object message) {
    // Each listener receives the same message object; START and STOP pass null.
    for (AsPendingListener listener : eventListeners.get(event)) {
      listener.trigger(message);
    }
  }

  // Utilities

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("trackedRegion", trackedRegion)
        .add("eventListeners size", eventListeners.size())
        .toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AsRadar radar = (AsRadar) o;
    // Two radars tracking the same region are equal even when their listeners differ.
    return trackedRegion.equals(radar.trackedRegion);
  }

  @Override
  public int hashCode() {
    // Uses the same single field as equals, so equal radars share a hash code.
    return Objects.hashCode(trackedRegion);
  }
}
