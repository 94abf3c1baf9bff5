package com.prirero.android.eventlist.data

import androidx.lifecycle.LiveData

/**
 * Source of the event list's data: installed events, invitations and invitation load errors.
 */
interface IEventListRepository {
    fun fetchInstalledEventsData(): LiveData<EventsData>
    fun fetchInvitationEventsData(): LiveData<EventsData>
    fun fetchEventsDataError(): LiveData<EventListRepositoryError>
}
