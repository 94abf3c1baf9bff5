/*
 * Script-visible virtual beacon that advertises either as an iBeacon, the default, or as BLE
 * through emitter objects. initialize sets id and UUID, setMajor and setMinor are optional, and
 * advertiseWithBle or advertiseWithBeacon picks the mode that start uses. start creates a fresh
 * emitter for that mode, whose callback later sets isAdvertising and fires START or ERROR. stop
 * asks every emitter that exists to stop and fires STOP for each. Listeners are kept in concurrent
 * sets keyed by BeaconEvent.
 */
package com.prirero.android.appscripts.core.model;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.appscripts.core.context.JsAwareObject;
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingListener;
import com.prirero.android.bluetooth.virtualbeacon.BleEmitter;
import com.prirero.android.bluetooth.virtualbeacon.IBeaconEmitter;
import com.prirero.android.bluetooth.virtualbeacon.VirtualBeaconEmitter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An AsVirtualBeacon advertises either iBeacon or BLE proximity.
 * <p>
 * Starting it starts the advertising process and stopping it stops the advertising.
 */
public class AsVirtualBeacon extends JsAwareObject {

  private static final long serialVersionUID = 179071933796701943L;

  /**
   * Empty strings, not null, mark unset values; startBeaconAdvertising relies on isEmpty for major
   * and minor.
   */
  private String id = "";
  private String uuid = "";
  private String major = "";
  private String minor = "";
  /**
   * Changed only by the emitter callbacks; stop does not reset it.
   */
  private boolean isAdvertising;
  /**
   * Defaults to false, so start advertises as an iBeacon unless advertiseWithBle was called.
   */
  private boolean isAdvertisingWithBle;

  private BleEmitter bleEmitter;
  private IBeaconEmitter iBeaconEmitter;

  /**
   * Not final because setEventListeners can replace the whole map.
   */
  private HashMap<BeaconEvent, Set<AsPendingListener>> eventListeners = new HashMap<>();

  public AsVirtualBeacon() {
    for (BeaconEvent event : BeaconEvent.values()) {
      Set<AsPendingListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());

      eventListeners.put(event, listeners);
    }
  }

  public void initialize(String beaconId, String beaconUuid) {
    this.id = Preconditions.checkNotNull(beaconId, "Id is NULL!");
    this.uuid = Preconditions.checkNotNull(beaconUuid, "Uuid is NULL!");
  }

  public void setMajor(String newMajor) {
    this.major = Preconditions.checkNotNull(newMajor, "Major is NULL!");
  }

  public void setMinor(String newMinor) {
    this.minor = Preconditions.checkNotNull(newMinor, "Minor is NULL!");
  }

  public void advertiseWithBle() {
    this.isAdvertisingWithBle = true;
  }

  public void advertiseWithBeacon() {
    this.isAdvertisingWithBle = false;
  }

  public void start() {
    // The mode is read at start time, so switching modes afterwards affects only the next start.
    if (isAdvertisingWithBle) {
      startBleAdvertising();
    } else {
      startBeaconAdvertising();
    }
  }

  @VisibleForTesting
  public void startBeaconAdvertising() {
    // If either major or minor is missing, both are sent as 0, not just the missing one.
    if (major.isEmpty() || minor.isEmpty()) {
      // For example, major "1" with an empty minor takes this branch, and the given major is not
      // passed to the emitter.
      iBeaconEmitter = IBeaconEmitter.newInstanceWithIdAndUuid(id, uuid);
    } else {
      iBeaconEmitter = IBeaconEmitter.newInstanceWithIdUuidMajorAndMinor(id, uuid, major, minor);
    }

    // The callback runs once the start attempt finishes; isAdvertising turns true only on success,
    // and a failure reaches ERROR listeners as a message string.
    iBeaconEmitter.startAdvertising(new VirtualBeaconEmitter.VirtualAdvertisingCallback() {
      @Override
      public void onStartSuccess() {
        isAdvertising = true;
        notifyStarted();
      }

      @Override
      public void onStartFailure() {
        isAdvertising = false;
        notifyError("Start Beacon Advertising failed");
      }
    });
  }

  @VisibleForTesting
  public void startBleAdvertising() {
    // Being public, this can be called directly; in iBeacon mode it then does nothing.
    if (isAdvertisingWithBle) {
      bleEmitter = BleEmitter.newInstanceWithIdAndUuid(id, uuid);
      bleEmitter.startAdvertising(new VirtualBeaconEmitter.VirtualAdvertisingCallback() {
        @Override
        public void onStartSuccess() {
          isAdvertising = true;
          notifyStarted();
        }

        @Override
        public void onStartFailure() {
          isAdvertising = false;
          notifyError("Start BLE Advertising failed");
        }
      });
    }
  }

  public void stop() {
    // Both stops run whatever the current mode; each fires STOP only if its emitter exists, so a
    // beacon that created both emitters notifies STOP twice.
    stopBeaconAdvertising();
    stopBleAdvertising();
  }

  @VisibleForTesting
  public void stopBeaconAdvertising() {
    if (iBeaconEmitter != null) {
      iBeaconEmitter.stopAdvertising();
      notifyStopped();
    }
  }

  @VisibleForTesting
  public void stopBleAdvertising() {
    if (bleEmitter != null) {
      bleEmitter.stopAdvertising();
      notifyStopped();
    }
  }

  public String addEventListener(
          String eventString,
          @NonNull AsFunctionListener function) {
    // Unknown event strings are rejected before the function check, and the returned id is the key
    // removeEventListener matches.
    BeaconEvent beaconEvent = BeaconEvent.fromEventString(eventString);
    if (beaconEvent == BeaconEvent.UNDEFINED) {
      throw new IllegalArgumentException("Unknown event: " + eventString);
    }

    if (function == null) {
      throw new IllegalArgumentException("function is required");
    }

    AsPendingListener pendingListener = toPendingListener(function);
    eventListeners.get(beaconEvent).add(pendingListener);

    return pendingListener.getId();
  }

  /**
   * Removes only the first listener with a matching id across all events, returning false when
   * none matches.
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
    return true;
  }

  public boolean isBTLE() {
    return isAdvertisingWithBle;
  }

  public boolean isAdvertising() {
    // Reflects the last start callback result, not whether stop has since been called.
    return isAdvertising;
  }

  @VisibleForTesting
  void notifyStarted() {
    notifyEventListeners(BeaconEvent.START, null);
  }

  @VisibleForTesting
  void notifyStopped() {
    notifyEventListeners(BeaconEvent.STOP, null);
  }

  @VisibleForTesting
  void notifyError(Object errorMessage) {
    notifyEventListeners(BeaconEvent.ERROR, errorMessage);
  }

  private void notifyEventListeners(BeaconEvent event, Object message) {
    // START and STOP pass null as the message; ERROR passes the given error value.
    for (AsPendingListener listener : eventListeners.get(event)) {
      listener.trigger(message);
    }
  }

  @VisibleForTesting
  public void setAdvertisingWithBle(boolean isAdvertisingWithBle) {
    this.isAdvertisingWithBle = isAdvertisingWithBle;
  }

  @VisibleForTesting
  public void setId(String id) {
    this.id = id;
  }

  @VisibleForTesting
  public String getId() {
    return id;
  }

  @VisibleForTesting
  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @VisibleForTesting
  public String getAdvertisedUuid() {
    return uuid;
  }

  @VisibleForTesting
  public void setBleEmitter(BleEmitter bleEmitter) {
    this.bleEmitter = bleEmitter;
  }

  @VisibleForTesting
  public void setIBeaconEmitter(IBeaconEmitter iBeaconEmitter) {
    this.iBeaconEmitter = iBeaconEmitter;
  }

  @VisibleForTesting
  public void setEventListeners(HashMap<BeaconEvent, Set<AsPendingListener>> eventListeners) {
    // The replacement map must hold a set for each event used, since add and notify look the set
    // up without a null check.
    this.eventListeners = eventListeners;
  }

  @VisibleForTesting
  public HashMap<BeaconEvent, Set<AsPendingListener>> getEventListeners() {
    return eventListeners;
  }
}
