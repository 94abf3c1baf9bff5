package com.prirero.android.eventlist.handler

import com.prirero.android.eventlist.data.EventsData
import com.prirero.android.models.PrireRoEvent

/**
 * Keeps the installed events and the accounts in line with the event list: installed events that
 * are invitations again are removed, and accounts can be removed.
 */
interface EventListHandler {

    fun purgeInstalledInvitationEvents(eventListHandlerListener: EventListHandlerListener?, eventsData: EventsData)

    /** Removes the account and saves the _me doc. */
    fun removeAccount(accountId: String)

    fun removeAccountAsync(accountId: String)

    /** Told about each installed event that was removed. */
    interface EventListHandlerListener {
        fun onEventPurged(eventPurged: PrireRoEvent)
    }
}
