package com.prirero.android.meeting.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * One participant of a meeting block; missing values are empty strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MeetingParticipant(
        @JsonProperty("image_url") val imageUrl: String = "",
        @JsonProperty("fname") val name: String = "",
        @JsonProperty("lname") val lastName: String = "",
        @JsonProperty("full_name") val fullName: String = ""
) : Serializable
