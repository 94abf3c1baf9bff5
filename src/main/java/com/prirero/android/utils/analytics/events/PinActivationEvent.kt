/*
 * Builds a pin_activation_evt analytics event. At construction it fills a LoginProperty from the
 * activation type, brand, login state and optional error code, then hands it to setProperty.
 */
package com.prirero.android.utils.analytics.events

import com.prirero.android.models.ActivationInfo
import com.prirero.android.utils.analytics.properties.LoginProperty

class PinActivationEvent(type: ActivationInfo.Type, appBranding: String, state: LoginProperty.State, errorCode: Int?) : Event(PIN_ACTIVATION_EVENT), AnalyticEvent {
    companion object {
        const val PIN_ACTIVATION_EVENT = "pin_activation_evt"
    }

    init {
        initProperty(type, appBranding, state, errorCode)
    }

    private fun initProperty(type: ActivationInfo.Type, appBranding: String, state: LoginProperty.State, errorCode: Int?) {
        LoginProperty().apply {
            this.type = type
            brand = appBranding
            this.state = state
            // The error code is passed through as given, so it stays null when the caller has no
            // error to report.
            this.errorCode = errorCode
            setProperty(this)
        }
    }
}
