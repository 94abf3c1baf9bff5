/*
 * Declares how the event list screen and its presenter talk. The presenter exposes LiveData for
 * installed events, invitations, load errors and view actions. It also has entry points for
 * received data, errors, user taps and visibility changes. Each EventListActionType has a matching
 * View call whose argument is that action's payload, while hideCurrentEvent and
 * showRefreshingProgress have no action type.
 */
package com.prirero.android.eventlist

import android.os.Bundle
import androidx.lifecycle.LiveData
import com.prirero.android.eventlist.data.EventListAction
import com.prirero.android.eventlist.data.EventListRepositoryError
import com.prirero.android.eventlist.data.EventRowInfo
import com.prirero.android.eventlist.data.EventsData
import com.prirero.android.eventlist.data.TPLError
import com.prirero.android.models.MeDoc
import com.prirero.android.models.PrireRoEvent

/**
 * Contract of the event list: the installed events and the accounts' invitations. The presenter
 * tells the view what to do through EventListAction values.
 */
interface EventListContract {

    interface View {
        fun switchEvent(event: PrireRoEvent)
        fun popFragmentEventually()
        fun refreshEventList(eventsData: EventsData)
        /**
         * Takes the activation code carried by an INSTALL_INVITATION action.
         */
        fun installInvitationOrShowLegalRequirements(activationCode: String)
        fun removeEventRow(prireRoEvent: PrireRoEvent)
        fun clearToolbarNavigationIcon()
        fun showCurrentEvent()
        fun hideCurrentEvent()
        /**
         * isEmpty is the Boolean payload of UPDATE_LAYOUT.
         */
        fun updateLayout(isEmpty: Boolean)
        fun showRefreshingProgress()
        fun hideRefreshingProgress()
        fun showErrorDialog(tplError: TPLError)
    }

    interface Presenter {
        fun getInstalledEvents(): LiveData<EventsData>
        fun getInvitationsEvents(): LiveData<EventsData>
        fun getEventsDataError(): LiveData<EventListRepositoryError>
        fun getEventListAction(): LiveData<EventListAction>
        fun installedEventsDataReceived(eventsData: EventsData, pushMessageParams: Bundle?)
        fun invitationEventsDataReceived(eventsData: EventsData, pushMessageParams: Bundle?)
        /**
         * A third-party login load that fails reports its HTTP status here (0 without a response)
         * along with the account's id.
         */
        fun eventsDataErrorReceived(eventsDataError: EventListRepositoryError)
        fun eventItemClicked(eventRowInfo: EventRowInfo)
        fun removeAccountClicked(account: MeDoc.AccountType)
        /**
         * The event may be null here, unlike the argument of removeEventRow.
         */
        fun removeEventClicked(eventToRemove: PrireRoEvent?)
        fun viewVisible()
        fun viewHidden()
    }
}
