package com.prirero.android.activation.data

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The directory service's answer to whether an account exists for an email address.
 */
class DsPrireRoAccountExistsResponse {
    @JsonProperty("exists")
    var exists: Boolean = false
}
