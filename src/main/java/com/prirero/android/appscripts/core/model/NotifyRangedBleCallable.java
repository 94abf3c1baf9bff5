package com.prirero.android.appscripts.core.model;

import com.prirero.android.bluetooth.RangedBleDevice;
import com.prirero.android.utils.concurrent.VoidCallable;

/**
 * Runs AsRadar.notifyRadarOfRangedBle with the stored radar and device each time voidCall is
 * invoked.
 */
public final class NotifyRangedBleCallable implements VoidCallable {
	private final AsRadar radar;
	private final RangedBleDevice device;
	public NotifyRangedBleCallable(AsRadar radar, RangedBleDevice device) {
		this.radar = radar;
		this.device = device;
	}

	@Override
	public final void voidCall() {
		try {
			AsRadar.notifyRadarOfRangedBle(radar, device);
		} catch (Throwable thrown) {
			// Never returns normally: rethrow throws the caught throwable itself, so checked
			// exceptions leave voidCall unwrapped.
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
