package com.prirero.android.eventlist.data

import com.prirero.android.activation.emaillogin.task.LoadEmailInvitationsTask
import com.prirero.android.activation.thirdpartylogin.task.LoadInvitationsFromThirdPartyLoginTask
import com.prirero.android.eventlist.adapter.EventAdapter
import com.prirero.android.models.Invitation
import com.prirero.android.models.InvitationResponse
import com.prirero.android.models.MeDoc
import com.prirero.android.models.PrireRoEvent
import timber.log.Timber

/*
 * The steps EventListRepository builds its data with: rows for events and invitations, and the
 * tasks that load each account's invitations. Every account reports back to the repository, with
 * an empty response when its load failed, so the list is still emitted once all accounts answered.
 */

/** The row of an installed event. */
fun installedEventsRowInfo(event: PrireRoEvent): EventRowInfo = EventAdapter.preCalculateRowInfoForEvent(event)

/** The row of an invitation. */
fun emitEventsDataEventuallyRowInfo(invitation: Invitation): EventRowInfo =
    EventAdapter.preCalculateRowInfoForInvitation(invitation)

fun loadInstalledEventsError(throwable: Throwable) {
    Timber.e(throwable, "Unable to load the installed events")
}

fun loadInvitationsError(throwable: Throwable) {
    Timber.e(throwable, "Unable to load the accounts")
}

/**
 * Loads the invitations of an email or account-login account. The task itself tells the user
 * about a failure and marks an expired account.
 */
fun loadEmailInvitationsTask(
    repository: EventListRepository,
    accountType: MeDoc.AccountType,
    accountId: String?,
    token: String?
): LoadEmailInvitationsTask = object : LoadEmailInvitationsTask(accountId, token) {
    override fun onSuccess(invitationResponse: InvitationResponse?) {
        repository.emitEventsDataEventually(accountType, invitationResponse ?: InvitationResponse())
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        repository.emitEventsDataEventually(accountType, InvitationResponse())
    }
}

/**
 * Loads the invitations of a third-party login account. A failure is reported as an
 * EventListRepositoryError with the HTTP status and the account's id.
 */
fun loadThirdPartyLoginInvitationsTask(
    repository: EventListRepository,
    accountType: MeDoc.AccountType,
    endpoint: String?,
    credentials: Map<String, String>?
): LoadInvitationsFromThirdPartyLoginTask =
    object : LoadInvitationsFromThirdPartyLoginTask(endpoint.orEmpty(), credentials.orEmpty()) {
        override fun success(response: InvitationResponse) {
            repository.emitEventsDataEventually(accountType, response)
        }

        override fun failed(statusCode: Int) {
            repository.eventsDataError.value = EventListRepositoryError(statusCode, accountType.id)
            repository.emitEventsDataEventually(accountType, InvitationResponse())
        }
    }
