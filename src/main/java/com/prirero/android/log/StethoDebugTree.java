package com.prirero.android.log;

import timber.log.Timber;

/**
 * The debug tree planted while the "appLogs" preference is on. It writes tagged entries to the
 * platform log, where a debugging console (Stetho's, on a debug device) picks them up.
 */
public class StethoDebugTree extends Timber.DebugTree {

    public StethoDebugTree() {
    }
}
