package com.prirero.android.eventlist.data

/**
 * What an EventListAction asks the event list view to do.
 */
enum class EventListActionType {
    INSTALL_INVITATION,
    SWITCH_EVENT,
    REMOVE_EVENT_ROW,
    REFRESH_LIST,
    SHOW_ERROR_DIALOG,
    SHOW_CURRENT_EVENT,
    UPDATE_LAYOUT,
    HIDE_REFRESHING_PROGRESS,
    POP_FRAGMENT,
    CLEAR_TOOLBAR_NAVIGATION
}
