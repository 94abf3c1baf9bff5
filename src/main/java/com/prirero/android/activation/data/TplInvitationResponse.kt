package com.prirero.android.activation.data

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import com.prirero.android.models.InvitationResponse

/**
 * The invitations a third-party login answers with, plus the name of the account they belong to.
 */
class TplInvitationResponse : InvitationResponse() {
    @JsonProperty("account_name")
    @JsonSetter(nulls = Nulls.SKIP)
    var accountName: String = ""
}
