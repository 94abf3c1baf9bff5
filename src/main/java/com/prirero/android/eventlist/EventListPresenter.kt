/*
 * Keeps the event list screen's state as a ViewModel. Installed events, invitations and errors
 * from the repository arrive through the data-received callbacks, where they are merged into one
 * set of rows and filtered by push message parameters. The view then receives a sequence of
 * EventListAction values on a SingleLiveEvent. Row clicks and removals become further actions or
 * go to EventListHandlerImpl, whose purge callbacks return through onEventRemoved. viewHidden and
 * viewVisible bracket the time spent in the background, and invitations are fetched again once
 * that time reaches the largest refresh delay of the cached accounts.
 */
package com.prirero.android.eventlist

import android.annotation.SuppressLint
import android.os.Bundle

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel

import com.prirero.android.PrireRoApplication
import com.prirero.android.eventlist.data.EventListAction
import com.prirero.android.eventlist.data.EventListActionType.*
import com.prirero.android.eventlist.data.EventListRepository
import com.prirero.android.eventlist.data.EventListRepositoryError
import com.prirero.android.eventlist.data.EventRowInfo
import com.prirero.android.eventlist.data.EventsData
import com.prirero.android.eventlist.data.TPLError
import com.prirero.android.eventlist.handler.EventListHandler
import com.prirero.android.eventlist.handler.EventListHandlerImpl
import com.prirero.android.fragments.accounts.AccountsPresenter
import com.prirero.android.helpers.CouchTyper
import com.prirero.android.helpers.TimeHelper
import com.prirero.android.models.Invitation
import com.prirero.android.models.InvitationResponse
import com.prirero.android.models.MeDoc
import com.prirero.android.models.PrireRoEvent

import io.reactivex.functions.Consumer

import timber.log.Timber

class EventListPresenter : ViewModel(), EventListContract.Presenter {

    private val eventListRepository = EventListRepository()
    /**
     * Every view command goes out through this one SingleLiveEvent; each setValue marks it
     * pending, so a value is delivered once, and while the observer is inactive several values set
     * in a row collapse to the last.
     */
    private val action = SingleLiveEvent<EventListAction>()
    /**
     * Rows from both the installed and the invitation paths accumulate here and are never cleared;
     * equal rows collapse to one, and the list built from this set has no fixed order.
     */
    private val eventRowInfos = HashSet<EventRowInfo>()

    private var timeSpentInBackgroundInMillis = 0L

    /**
     * Drops any leftover background label so a new presenter does not count from an earlier hide.
     */
    init {
        clearTimeInBackground()
    }

    override fun getInstalledEvents() = eventListRepository.fetchInstalledEventsData()

    /**
     * viewVisible calls this only to start a fetch and drops the return value.
     */
    override fun getInvitationsEvents() = eventListRepository.fetchInvitationEventsData()

    override fun getEventsDataError() = eventListRepository.fetchEventsDataError()

    override fun getEventListAction() = action

    override fun installedEventsDataReceived(eventsData: EventsData, pushMessageParams: Bundle?) {
        // Filtering runs over the whole accumulated set, not just the new rows, before the view
        // learns whether anything is left.
        eventRowInfos.addAll(eventsData.eventsRowInfo)
        hideInnerEvents(pushMessageParams, eventRowInfos)
        // Order matters to the view: layout state first (true when no rows remain), then the rows
        // copied into a new list, then the refresh progress hidden.
        action.value = EventListAction(UPDATE_LAYOUT, eventRowInfos.isEmpty())
        action.value = EventListAction(REFRESH_LIST, EventsData(eventsData.accountType,
                eventRowInfos.toMutableList(), eventsData.invitationResponse))
        action.value = EventListAction(HIDE_REFRESHING_PROGRESS, null)
    }

    override fun invitationEventsDataReceived(eventsData: EventsData, pushMessageParams: Bundle?) {
        eventRowInfos.addAll(eventsData.eventsRowInfo)
        hideInnerEvents(pushMessageParams, eventRowInfos)
        // Unlike the installed path, this one may install a landing invitation and purge installed
        // invitation events before the view is refreshed.
        installLandingEventEventually(eventsData.accountType.id, eventsData.invitationResponse,
                pushMessageParams)
        purgeInstalledInvitationEvents(eventsData)
        action.value = EventListAction(UPDATE_LAYOUT, eventRowInfos.isEmpty())
        action.value = EventListAction(REFRESH_LIST, EventsData(eventsData.accountType,
                eventRowInfos.toMutableList(), eventsData.invitationResponse))
        action.value = EventListAction(HIDE_REFRESHING_PROGRESS, null)
    }

    @VisibleForTesting
    fun purgeInstalledInvitationEvents(eventsData: EventsData) {
        // Each event the handler purges comes back here and goes through onEventRemoved, which
        // emits a row removal for it.
        EventListHandlerImpl.purgeInstalledInvitationEvents(object : EventListHandler.EventListHandlerListener {
            override fun onEventPurged(eventPurged: PrireRoEvent) {
                onEventRemoved(eventPurged)
            }
        }, eventsData)
    }

    @VisibleForTesting
    fun hideInnerEvents(pushMessageParams: Bundle?, eventsRowInfo: HashSet<EventRowInfo>) {
        // With no bundle or no params entry, nothing is filtered.
        if (pushMessageParams?.getSerializable("params") != null) {
            // The cast is unchecked, so a params value that is not a map throws ClassCastException
            // here.
            val serializableParams = pushMessageParams.getSerializable("params") as Map<String, Any>
            val shouldHideInnerEvents = CouchTyper.toBoolean(serializableParams["hide_inner_events"])
            if (shouldHideInnerEvents) {
                // Removal goes through the outer iterator, and the inner loop breaks right after
                // it. A row's parent always matches itself in the inner loop, so every row with a
                // non-null parentEvent is removed: rows A(parent P), B(parent P), C(no parent)
                // leave only C.
                val iterator = eventsRowInfo.iterator()
                while (iterator.hasNext()) {
                    val eventRowInfo = iterator.next()
                    eventRowInfo.parentEvent?.let {
                        for (rowInfo in eventsRowInfo) {
                            if (eventRowInfo.parentEvent == rowInfo.parentEvent) {
                                iterator.remove()
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    @VisibleForTesting
    fun installLandingEventEventually(accountId: String?, invitationResponse: InvitationResponse,
            pushMessageParams: Bundle?) {

        val landingEventId = invitationResponse.landingEvent
        // Acts only when the invitation response names a landing event and the push bundle's
        // new_account entry equals this account id.
        if (!landingEventId.isNullOrEmpty() && pushMessageParams != null
                && pushMessageParams.getString("new_account") != null
                && pushMessageParams.getString("new_account") == accountId) {

            // A null invitation list ends the call; an empty one does nothing.
            val invitations = invitationResponse.invitations ?: return
            if (invitations.isNotEmpty()) {
                // Only the first invitation is used, and its eid, not landingEventId, is what gets
                // saved.
                val invitation = invitations[0]
                saveLandingEvent(invitation.eid)
                installInvitation(invitation)
                // Removing the key makes later data fail the check above, so the landing
                // invitation is installed once.
                pushMessageParams.remove("new_account")
            }
        }
    }

    /**
     * The subscription is not kept; the document is changed and saved asynchronously once
     * MeDoc.get() emits.
     */
    @SuppressLint("CheckResult")
    private fun saveLandingEvent(eventId: String) {
        MeDoc.get().subscribe(Consumer<MeDoc> { meDoc -> meDoc.setLandingEvent(eventId); meDoc.saveAsync() })
    }

    /**
     * A 401 shows the unauthorized dialog and removes the account identified by params, which must
     * be a String or the cast throws; every other code shows the invitations-failed dialog.
     */
    override fun eventsDataErrorReceived(eventsDataError: EventListRepositoryError) {
        when (eventsDataError.errorCode) {
            401 -> {
                action.value = EventListAction(SHOW_ERROR_DIALOG,
                        TPLError(1704, "account.tpl.unauthorized"))
                EventListHandlerImpl.removeAccountAsync(eventsDataError.params as String)
            }
            else -> action.value = EventListAction(SHOW_ERROR_DIALOG,
                    TPLError(1703, "account.tpl.invitations_failed"))
        }
    }

    /**
     * Invitation rows start an install with their actcode, event rows open or leave an event, and
     * header rows are only logged.
     */
    override fun eventItemClicked(eventRowInfo: EventRowInfo) {
        when (eventRowInfo.type) {
            EventRowInfo.Type.INVITATION -> installInvitation(eventRowInfo.invitation)
            EventRowInfo.Type.EVENT -> popFragmentOrOpenEvent(eventRowInfo.event)
            EventRowInfo.Type.HEADER -> logInformation("Header clicked")
        }
    }

    /**
     * Tapping the event that is already active emits POP_FRAGMENT instead of switching to the same
     * event.
     */
    @VisibleForTesting
    fun popFragmentOrOpenEvent(prireRoEvent: PrireRoEvent) {
        if (isActiveEvent(prireRoEvent)) {
            action.value = EventListAction(POP_FRAGMENT, null)
        } else {
            action.value = EventListAction(SWITCH_EVENT, prireRoEvent)
        }
    }

    @VisibleForTesting
    fun installInvitation(invitation: Invitation) {
        action.value = EventListAction(INSTALL_INVITATION, invitation.actcode)
    }

    /**
     * Uses equals against the application's active event, so with no active event the result is
     * false.
     */
    @VisibleForTesting
    fun isActiveEvent(prireRoEvent: PrireRoEvent): Boolean {
        return getActiveEvent() == prireRoEvent
    }

    @VisibleForTesting
    fun getActiveEvent(): PrireRoEvent? {
        return PrireRoApplication.getInstance().activeEvent
    }

    @VisibleForTesting
    fun logInformation(message: String) {
        Timber.i(message)
    }

    override fun removeAccountClicked(account: MeDoc.AccountType) {
        // The accounts presenter removes the account and revokes its invitation token.
        AccountsPresenter().removeAccountClicked(account)
    }

    /**
     * A null event is ignored; otherwise the handler removes it and reports back through
     * onEventRemoved.
     */
    override fun removeEventClicked(eventToRemove: PrireRoEvent?) {
        eventToRemove?.let {
            EventListHandlerImpl.removePrireRoEvent(object : EventListHandler.EventListHandlerListener {
                override fun onEventPurged(eventPurged: PrireRoEvent) {
                    onEventRemoved(eventPurged)
                }
            }, it)
        }
    }

    @VisibleForTesting
    fun onEventRemoved(eventRemoved: PrireRoEvent) {
        // When no active event is left, toolbar navigation is cleared and the current event shown
        // before the row itself is removed.
        if (getActiveEvent() == null) {
            action.value = EventListAction(CLEAR_TOOLBAR_NAVIGATION, null)
            action.value = EventListAction(SHOW_CURRENT_EVENT, null)
        }
        action.value = EventListAction(REMOVE_EVENT_ROW, eventRemoved)
    }

    override fun viewVisible() {
        if (shouldUpdateListOfInvitations()) {
            getInvitationsEvents()
        }
    }

    /**
     * Reading the background time also removes its label, so each check belongs to one hide and
     * show pair.
     */
    @VisibleForTesting
    fun shouldUpdateListOfInvitations(): Boolean {
        updateTimeInBackground()
        return isMaxRefreshTimeExpired()
    }

    @VisibleForTesting
    fun updateTimeInBackground() {
        timeSpentInBackgroundInMillis = TimeHelper.removeTimeLabel(TIME_IN_BACKGROUND_LABEL)
    }

    @VisibleForTesting
    fun isMaxRefreshTimeExpired(): Boolean {
        // Largest refresh delay (in seconds) across all cached accounts
        var maxRefreshTime = 0L
        val meDoc = MeDoc.getCachedMeDocument()
        for (accountType in meDoc.accounts.values) {
            if (accountType.maxRefreshDelayInSec > maxRefreshTime) {
                maxRefreshTime = accountType.maxRefreshDelayInSec
            }
        }
        // A zero maximum, from no accounts or only zero delays, never triggers a refresh.
        // Otherwise milliseconds are floored to whole seconds: with a 300 s delay, 299,999 ms
        // gives 299 and false, and 300,000 ms gives 300 and true.
        return if (maxRefreshTime != 0L) {
            timeSpentInBackgroundInMillis / 1000L >= maxRefreshTime
        } else {
            false
        }
    }

    override fun viewHidden() {
        startToTrackTimeInBackground()
    }

    /**
     * Saves the label whose value updateTimeInBackground later stores as milliseconds spent in the
     * background.
     */
    @VisibleForTesting
    fun startToTrackTimeInBackground() {
        TimeHelper.saveTimeLabel(TIME_IN_BACKGROUND_LABEL)
    }

    @VisibleForTesting
    fun clearTimeInBackground() {
        TimeHelper.removeTimeLabel(TIME_IN_BACKGROUND_LABEL)
    }

    companion object {
        /**
         * One name ties saveTimeLabel at hide to removeTimeLabel at show and at construction.
         */
        const val TIME_IN_BACKGROUND_LABEL = "EventListInBackgroundTime"
    }
}
