/*
 * Holds two process-wide sync flags, both false until set. The setters return the object so calls
 * can be chained, and values persist until they are overwritten.
 */
package com.prirero.android.fragments.sync.data

object SyncParams {

    private var isInvitation = false
    private var isOpenFromEventList = false

    fun isAnInvitation(invite: Boolean) : SyncParams {
        isInvitation = invite
        return this
    }

    fun openedFromEventList(eventList: Boolean) : SyncParams {
        isOpenFromEventList = eventList
        return this
    }

    fun isOpenedFromTheEventList(): Boolean {
        return isOpenFromEventList
    }

    fun isInvitation(): Boolean {
        return isInvitation
    }

}
