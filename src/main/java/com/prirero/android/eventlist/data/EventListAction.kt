package com.prirero.android.eventlist.data

/**
 * One thing the event list presenter asks the view to do. The payload's type depends on the
 * action: an activation code (INSTALL_INVITATION), an event (SWITCH_EVENT, REMOVE_EVENT_ROW),
 * EventsData (REFRESH_LIST), a TPLError (SHOW_ERROR_DIALOG), a Boolean telling whether the list is
 * empty (UPDATE_LAYOUT), or nothing.
 */
data class EventListAction(val type: EventListActionType, val payload: Any?)
