/*
 * Maps the status strings used for meetings to enum constants, each constant keeping its lowercase
 * text.
 */
package com.prirero.android.meeting

enum class MeetingStatusType(private val type: String) {
    YES("yes"),
    NO("no"),
    MAYBE("maybe"),
    UNKNOWN("unknown");

    companion object {
        fun fromString(type: String): MeetingStatusType {
            for (value in MeetingStatusType.values()) {
                // Matching ignores case, so "Yes" gives YES, and text matching no constant falls
                // through to UNKNOWN.
                if (type.equals(value.type, true)) {
                    return value
                }
            }

            return UNKNOWN
        }
    }
}
