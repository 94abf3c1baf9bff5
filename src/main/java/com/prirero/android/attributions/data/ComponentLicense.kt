/*
 * Pairs one component with its list of licenses, with property names mapped for Jackson JSON
 * binding.
 */
package com.prirero.android.attributions.data

import com.fasterxml.jackson.annotation.JsonProperty

data class ComponentLicense(
    @JsonProperty("component")
    val component: Component,

    @JsonProperty("licenses")
    val licenses: List<License> = emptyList()
)
