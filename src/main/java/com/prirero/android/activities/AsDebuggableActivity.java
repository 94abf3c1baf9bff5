package com.prirero.android.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.android.BuildConfig;

/**
 * Base of activities whose app scripts may be debugged: while sDebug is set, script results are
 * logged.
 */
public abstract class AsDebuggableActivity extends AppCompatActivity {

    /**
     * On in debug builds.
     */
    public static boolean sDebug = BuildConfig.DEBUG;
}
