package com.prirero.android.utils.analytics.services;

import android.content.Context;

import com.prirero.android.utils.analytics.events.Event;

/**
 * An analytics back end. Each call returns whether it succeeded.
 */
public interface AnalyticService {

    boolean startService(Context context);

    boolean stopService();

    boolean track(Event event);

    void enableService();

    void disableService();

    boolean isEnabled();
}
