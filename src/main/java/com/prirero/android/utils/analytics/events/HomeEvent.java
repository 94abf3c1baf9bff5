package com.prirero.android.utils.analytics.events;

import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.utils.analytics.properties.NavProperty;

/**
 * Time spent on the event's home screen, until the next screen's timer starts.
 */
public class HomeEvent extends PendingEvent {

    private static final String HOME_EVENT = "home_evt";
    private static final String HOME_ID = "home";

    public HomeEvent() {
        super(HOME_EVENT);
        NavProperty navProperty = new NavProperty();
        navProperty.setId(HOME_ID);
        navProperty.setConnectionMode(NavProperty.ConnectionModeType.fromBoolean(NetworkHelper.isConnectedToNetwork()));
        setProperty(navProperty);
    }
}
