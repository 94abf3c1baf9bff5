/*
 * Holds a meeting duration value and an optional title read from JSON.
 */
package com.prirero.android.meeting.data

import com.fasterxml.jackson.annotation.JsonProperty

data class DurationMeeting(@JsonProperty("duration") val value: Int, @JsonProperty("title") val title: String = "") : java.io.Serializable
