/*
 * Named stopwatches backed by SystemClock.elapsedRealtime, which keeps running when the wall clock
 * changes, plus wall-clock helpers. A label is started by saveTimeLabel and read once by
 * removeTimeLabel, and the static map is shared by all callers.
 */
package com.prirero.android.helpers;

import android.os.SystemClock;

import java.util.HashMap;

public final class TimeHelper {
	private static HashMap<String, Long> ticMap;

	static {
		ticMap = new HashMap<>();
	}

	private TimeHelper() {
	}

	public static long getSystemTimeInMillis() {
		return System.currentTimeMillis();
	}

	public static void saveTimeLabel(String label) {
		// Null, empty or already-running labels are ignored, so the first start time for a label
		// wins until it is removed.
		if (label == null || label.isEmpty() || ticMap.containsKey(label)) return;
		long currentRealtime = SystemClock.elapsedRealtime();
		ticMap.put(label, currentRealtime);
	}

	/**
	 * Returns the elapsed milliseconds and forgets the label. It returns 0 if the clock has not
	 * advanced and -1 for a label that was never started or was already removed.
	 */
	public static long removeTimeLabel(String label) {
		if (ticMap.containsKey(label)) {
			long currentRealtime = SystemClock.elapsedRealtime();
			long beginRealTime = ticMap.remove(label);
			if (currentRealtime > beginRealTime) {
				return currentRealtime - beginRealTime;
			}
			return 0;
		}
		return -1;
	}

	public static long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000L;
	}
}
