package com.prirero.android.legalrequirements.data

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The directory service's answer for a brand's (or an event's) legal requirements.
 */
class LegalRequirements {
    @JsonProperty("legal_requirements")
    var legalRequirements: List<LegalRequirement> = emptyList()
}
