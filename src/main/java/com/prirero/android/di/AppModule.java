/*
 * Supplies the PrireRoApplication itself wherever a Context is asked for.
 */
package com.prirero.android.di;

import android.content.Context;

import com.prirero.android.PrireRoApplication;

public class AppModule {
    Context provideContext(PrireRoApplication application) {
        return application;
    }
}
