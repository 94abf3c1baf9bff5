/*
 * Builds a timed nav_evt analytics event tagged open_source_info. At construction it fills a
 * NavProperty with the active event's id and participant id, both read through the application
 * singleton, and hands that property to setProperty.
 */
package com.prirero.android.utils.analytics.events

import androidx.annotation.VisibleForTesting
import com.prirero.android.PrireRoApplication
import com.prirero.android.utils.analytics.properties.NavProperty

class OpenSourceEvent : TimedEvent(EVENT_NAME) {

    init {
        initProperty()
    }

    private fun initProperty() {
        NavProperty().apply {
            id = OPEN_SOURCE_INFO
            // Both ids fall back to an empty string when there is no active event or the id is
            // null, so these fields never receive null.
            eventId = activeEventIdEventually ?: ""
            participantId = participantIdEventually ?: ""
            setProperty(this)
        }
    }

    @get:VisibleForTesting
    val prireRoApplicationInstance: PrireRoApplication
        get() = PrireRoApplication.getInstance()

    @get:VisibleForTesting
    val activeEventIdEventually: String?
        get() = prireRoApplicationInstance.activeEvent?.eventId

    @get:VisibleForTesting
    val participantIdEventually: String?
        get() = prireRoApplicationInstance.activeEvent?.mixPanelPidEventually

    companion object {
        private const val EVENT_NAME = "nav_evt"

        private const val OPEN_SOURCE_INFO = "open_source_info"
    }
}
