package com.prirero.android.activation.data

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The directory service's answer to an account sign-up: ok is true when the account was created
 * and the confirmation email sent.
 */
class DsAccountLoginSignUpResponse {
    @JsonProperty("ok")
    var ok: Boolean = false

    @JsonProperty("error")
    var error: Any? = null
}
