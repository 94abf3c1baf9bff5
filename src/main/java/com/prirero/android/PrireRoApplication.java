package com.prirero.android;

import android.app.Application;
import android.content.Context;

/**
 * The application (the manifest's {@code android:name}). Its instance is published before any
 * other class of the app can read it: many of them keep it in static finals at class-load time.
 */
public class PrireRoApplication extends Application {
    private static PrireRoApplication instance;

    public static PrireRoApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }
}
