package com.prirero.android.attributions.data

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every parameter has a default, so the JVM also gets a no-argument constructor that yields empty
 * lists.
 */
data class BlackDuckLicenses
/**
 * Creates a new instance of BlackDuckLicenses
 *
 * @param componentLicenses
 * @param licenseTexts
 */
(
    @JsonProperty("componentLicenses")
    val componentLicenses: List<ComponentLicense> = emptyList(),

    @JsonProperty("licenseTexts")
    val licenseTexts: List<LicenseText> = emptyList()
)
