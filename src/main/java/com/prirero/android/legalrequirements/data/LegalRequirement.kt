package com.prirero.android.legalrequirements.data

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import java.io.Serializable

/**
 * A policy the user must accept: label is the checkbox text, where "{{link}}" stands for
 * linkLabel; link and text are the policy's page and its text. isAccepted is the checkbox state.
 */
class LegalRequirement : Serializable {
    @field:JsonProperty("id") @field:JsonSetter(nulls = Nulls.SKIP)
    @JvmField var id: String = ""

    @field:JsonProperty("label") @field:JsonSetter(nulls = Nulls.SKIP)
    @JvmField var label: String = ""

    @field:JsonProperty("link_label") @field:JsonSetter(nulls = Nulls.SKIP)
    @JvmField var linkLabel: String = ""

    @field:JsonProperty("link") @field:JsonSetter(nulls = Nulls.SKIP)
    @JvmField var link: String = ""

    @field:JsonProperty("text") @field:JsonSetter(nulls = Nulls.SKIP)
    @JvmField var text: String = ""

    @field:JsonIgnore
    @JvmField var isAccepted: Boolean = false

    companion object {
        private const val serialVersionUID = 1L
    }
}
