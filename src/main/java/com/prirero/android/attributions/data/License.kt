package com.prirero.android.attributions.data

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * An absent name is represented as an empty string.
 */
data class License
/**
 * Creates a new instance of License
 *
 * @param name
 */
(
    @JsonProperty("name")
    val name: String = ""
)
