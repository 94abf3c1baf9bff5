/*
 * Builds a legal_requirement_evt analytics event, attaching at construction a
 * LegalRequirementProperty that carries the caller-supplied isFromClass string.
 */
package com.prirero.android.utils.analytics.events

import com.prirero.android.utils.analytics.properties.LegalRequirementProperty

class LegalRequirementEvent(isFromClass: String) : Event(EVENT_NAME) {

    init {
        LegalRequirementProperty().apply {
            setIsFromClass(isFromClass)
            setProperty(this)
        }
    }

    companion object {
        private const val EVENT_NAME = "legal_requirement_evt"
    }
}
