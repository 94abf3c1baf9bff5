/*
 * Resolves the time zone of the application's active event and compares it with the device zone.
 * All offsets are Joda offsets in milliseconds at a given instant, and the no-argument forms use
 * the current wall-clock time. An active event must be set before any event method is called.
 */
package com.prirero.android.helpers;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public final class TimeZoneHelper {

	private TimeZoneHelper() {
	}

	public static DateTimeZone getEventTimeZone() {
		PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
		// The event document's zone is used only when the manifest carries a timezone
		// configuration and the document has a zone. Otherwise the config document's zone is used,
		// and that can be null.
		if (activeEvent.getEventManifest().getEventTimezoneConfiguration() != null && activeEvent.getEventDoc().getEventTimeZone() != null) {
			return activeEvent.getEventDoc().getEventTimeZone();
		} else {
			return activeEvent.getConfigDoc().getEventTimeZone();
		}
	}

	public static long getEventTimeZoneOffset() {
		DateTimeZone eventTimeZone = getEventTimeZone();
		// When no event zone resolves, the device offset is used instead.
		return eventTimeZone != null ? eventTimeZone.getOffset(System.currentTimeMillis()) : getDeviceTimeZoneOffset();
	}

	public static long getEventTimeZoneOffset(long instant) {
		// This form has no device fallback, so callers need hasEventTimeZone() to be true first.
		return getEventTimeZone().getOffset(instant);
	}

	public static DateTimeZone getDeviceTimeZone() {
		// Converts the JVM default zone to Joda by its ID.
		return DateTimeZone.forID(TimeZone.getDefault().getID());
	}

	public static long getDeviceTimeZoneOffset() {
		return getDeviceTimeZoneOffset(System.currentTimeMillis());
	}

	public static long getDeviceTimeZoneOffset(long instant) {
		return getDeviceTimeZone().getOffset(instant);
	}

	public static boolean hasEventTimeZone() {
		return getEventTimeZone() != null;
	}
}
