package com.prirero.android.activation.data

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The directory service's answer to a password reset request: ok is true when the reset email was
 * sent.
 */
class DsAccountLoginPasswordRecoveryResponse {
    @JsonProperty("ok")
    var ok: Boolean = false

    @JsonProperty("error")
    var error: Any? = null
}
