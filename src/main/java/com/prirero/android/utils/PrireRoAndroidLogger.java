/*
 * Plugs into Couchbase Lite as its Logger; each method is a direct pass-through, so filtering and
 * output are decided by PrireRoLog, not here.
 */
package com.prirero.android.utils;

import com.couchbase.lite.util.Logger;

/**
 * Couchbase Lite logger that forwards every call, with the same tag, message and level, to
 * PrireRoLog.
 */
public class PrireRoAndroidLogger implements Logger {

	/**
	 * Writes one verbose line when created, marking in the log the point from which Couchbase Lite
	 * output arrives through PrireRoLog.
	 */
	public PrireRoAndroidLogger() {
		PrireRoLog.v("Cbl logs", "Cbl logs was redirected to PrireRoLog");
	}

	@Override
	public void v(String tag, String msg) {
		PrireRoLog.v(tag, msg);
	}

	@Override
	public void v(String tag, String msg, Throwable tr) {
		PrireRoLog.v(tag, msg, tr);
	}

	@Override
	public void d(String tag, String msg) {
		PrireRoLog.d(tag, msg);
	}

	@Override
	public void d(String tag, String msg, Throwable tr) {
		PrireRoLog.d(tag, msg, tr);
	}

	@Override
	public void i(String tag, String msg) {
		PrireRoLog.i(tag, msg);
	}

	@Override
	public void i(String tag, String msg, Throwable tr) {
		PrireRoLog.i(tag, msg, tr);
	}

	@Override
	public void w(String tag, String msg) {
		PrireRoLog.w(tag, msg);
	}

	/**
	 * The only overload without a message; the throwable is passed on alone.
	 */
	@Override
	public void w(String tag, Throwable tr) {
		PrireRoLog.w(tag, tr);
	}

	@Override
	public void w(String tag, String msg, Throwable tr) {
		PrireRoLog.w(tag, msg, tr);
	}

	@Override
	public void e(String tag, String msg) {
		PrireRoLog.e(tag, msg);
	}

	@Override
	public void e(String tag, String msg, Throwable tr) {
		PrireRoLog.e(tag, msg, tr);
	}
}
