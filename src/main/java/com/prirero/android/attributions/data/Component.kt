package com.prirero.android.attributions.data

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * As a data class, equality compares both fields, so two versions of one project are distinct
 * values.
 */
data class Component
/**
 * Creates a new instance of Component
 *
 * @param projectName
 * @param versionName
 */
(
    @JsonProperty("projectName")
    val projectName: String = "",

    @JsonProperty("versionName")
    val versionName: String = ""
)
