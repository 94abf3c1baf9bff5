/*
 * Describes a meeting block's content as parsed from JSON, with times, participants, text fields
 * and a status string.
 */
package com.prirero.android.meeting.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.prirero.android.models.block.BlockContent

/**
 * Keys in the JSON that match no property are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MeetingContent(
        @JsonProperty("duration") val duration: Int,
        @JsonProperty("inviter") val inviter: String = "",
        @JsonProperty("location") val location: String = "",
        @JsonProperty("notes") val notes: String = "",
        @JsonProperty("title") val title: String = "",
        @JsonProperty("status") var status: String = "",
        @JsonProperty("start_time") val startTime: Long,
        @JsonProperty("end_time") val endTime: Long,
        @JsonProperty("participants") val participants: List<MeetingParticipant> = mutableListOf(),
        @JsonProperty("timestamp") val timestamp: Int,
        @JsonProperty("owner") private val owner: String = ""
) : BlockContent()
