package com.prirero.android.di;

import com.prirero.android.PrireRoApplication;

/**
 * The root component: gives the application its activity injector, the activity its fragment
 * injector, and EventListFragment its TrHelper. Its implementation, DaggerAppComponent, is checked in.
 */
public interface AppComponent {
    void inject(PrireRoApplication app);

    interface Builder {
        Builder application(PrireRoApplication application);

        AppComponent build();
    }
}
