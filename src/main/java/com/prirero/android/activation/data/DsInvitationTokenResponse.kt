package com.prirero.android.activation.data

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

/**
 * The directory service's answer to a sign-in or a PIN validation: the invitation token, or an
 * error when it was refused.
 */
class DsInvitationTokenResponse {
    @JsonProperty("token")
    @JsonSetter(nulls = Nulls.SKIP)
    var token: String = ""

    @JsonProperty("error")
    var error: Any? = null
}
