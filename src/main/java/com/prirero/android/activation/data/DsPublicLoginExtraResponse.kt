package com.prirero.android.activation.data

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

/**
 * The answer to a public login form. When url is set, the activation code is its query part;
 * otherwise an email was sent.
 */
class DsPublicLoginExtraResponse {
    @JsonProperty("url")
    @JsonSetter(nulls = Nulls.SKIP)
    var url: String = ""
}
