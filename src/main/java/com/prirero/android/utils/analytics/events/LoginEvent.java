/*
 * Builds a login analytic event named by the constant below, carrying a LoginProperty filled from
 * the login type, brand, state and optional error code.
 */
package com.prirero.android.utils.analytics.events;

import com.prirero.android.models.ActivationInfo;
import com.prirero.android.utils.analytics.properties.LoginProperty;

public class LoginEvent extends Event implements AnalyticEvent {
    private static final String LOGIN_EVENT = "login_evt";

    public LoginEvent(ActivationInfo.Type type, String brand, LoginProperty.State state) {
        // Without an error code the property stores null.
        this(type, brand, state, null);
    }

    public LoginEvent(ActivationInfo.Type type, String brand, LoginProperty.State state, Integer errorCode) {
        super(LOGIN_EVENT);
        initProperty(type, brand, state, errorCode);
    }

    private void initProperty(ActivationInfo.Type type, String brand, LoginProperty.State state,
                              Integer errorCode) {
        LoginProperty loginProperty = new LoginProperty();

        loginProperty.setType(type);
        loginProperty.setBrand(brand);
        loginProperty.setState(state);
        loginProperty.setErrorCode(errorCode);

        // Replaces the EventProperty created by Event's constructor.
        super.setProperty(loginProperty);
    }
}
