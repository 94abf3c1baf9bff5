package com.prirero.android.eventlist.data

/**
 * A failure to load an account's invitations: the HTTP status code (0 without a response) and the
 * account's id.
 */
data class EventListRepositoryError(val errorCode: Int, val params: Any?)
