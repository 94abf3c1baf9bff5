package com.prirero.android.activation.data

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

/**
 * The directory service's answer to an email activation: the temporary token the emailed PIN is
 * validated with, empty when the email holds a link instead of a PIN.
 */
class DsEmailActivationResponse {
    @JsonProperty("token")
    @JsonSetter(nulls = Nulls.SKIP)
    var token: String = ""
}
