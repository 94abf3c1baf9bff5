/*
 * A console object placed in each script scope that forwards calls to Timber at info, debug, warn
 * or error level.
 */
package com.prirero.android.appscripts.rhino;

import androidx.annotation.NonNull;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.prirero.android.utils.PrireRoLog;

import ro.isdc.wro.extensions.script.RhinoUtils;

import timber.log.Timber;

/**
 * Console exposed to app scripts.
 */
public class AsConsole {
	public static final String TAG = AsConsole.class.getSimpleName();

	@NonNull
	private String getLogMessage(Object[] objects) {
		// With app logs hidden, every call still logs, but with an empty message.
		if (!PrireRoLog.isShowAppLogs()) {
			return "";
		}

		// Each argument is converted to JSON and the results are joined with spaces; a null array
		// gives an empty message.
		return Stream.ofNullable(objects)
				.map(RhinoUtils::toJson)
				.collect(Collectors.joining(" "));
	}

	public void log(Object... objects) {
		Timber.i(getLogMessage(objects));
	}

	public void info(Object... objects) {
		Timber.i(getLogMessage(objects));
	}

	public void debug(Object... objects) {
		Timber.d(getLogMessage(objects));
	}

	public void warn(String... strings) {
		Timber.w(getLogMessage(strings));
	}

	public void error(Object... objects) {
		Timber.e(getLogMessage(objects));
	}
}
