package com.prirero.android.eventlist.data

import com.prirero.android.models.InvitationResponse
import com.prirero.android.models.MeDoc

/**
 * Rows for the event list, with the account they were loaded for and the invitation response they
 * came from (its categories head the sections).
 */
data class EventsData(
    val accountType: MeDoc.AccountType,
    val eventsRowInfo: List<EventRowInfo>,
    val invitationResponse: InvitationResponse
)
