package com.prirero.android.appscripts.core.model;

import com.prirero.android.utils.concurrent.VoidCallable;

import java.util.Collection;

/**
 * Runs AsRadar.notifyRadarOfRangedBeacons with the stored radar and beacons collection each
 * time voidCall is invoked.
 */
public final class NotifyRangedBeaconsCallable implements VoidCallable {
	private final AsRadar radar;
	private final Collection beacons;
	public NotifyRangedBeaconsCallable(AsRadar radar, Collection beacons) {
		this.radar = radar;
		this.beacons = beacons;
	}

	@Override
	public final void voidCall() {
		try {
			AsRadar.notifyRadarOfRangedBeacons(radar, beacons);
		} catch (Throwable thrown) {
			// Never returns normally: rethrow throws the caught throwable as is, checked or not.
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
