package com.prirero.android.attributions.data

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * components holds full Component values, each compared by projectName and versionName.
 */
data class LicenseText
/**
 * Creates a new instance of LicenseText
 *
 * @param name
 * @param text
 * @param components
 */
(
    @JsonProperty("name")
    val name: String = "",

    @JsonProperty("text")
    val text: String = "",

    @JsonProperty("components")
    val components: List<Component> = emptyList()
)
