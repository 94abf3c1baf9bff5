/*
 * Loads the user's installed events and per-account invitations from MeDoc and publishes each as
 * EventsData through LiveData, running work on io and computation schedulers and delivering on the
 * main thread. Installed events are a single pipeline. Invitations fan out to one task per
 * account, and emitEventsDataEventually merges each account's rows into
 * allInvitationsEventsRowInfo. It counts accountsCounter down and publishes one combined list when
 * the count reaches zero.
 */
package com.prirero.android.eventlist.data

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prirero.android.models.InvitationResponse
import com.prirero.android.models.MeDoc
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class EventListRepository : IEventListRepository {

    /**
     * Subscriptions are kept so that a reload can dispose the running pipeline before starting a
     * new one.
     */
    private var installedEventsSubscription: Disposable? = null
    private var installedInvitationsSubscription: Disposable? = null
    private var accountsSubscription: Disposable? = null
    /**
     * The fetch methods always return this same instance, so existing observers receive every
     * later load.
     */
    private val installedEventsData by lazy { MutableLiveData<EventsData>() }
    internal val invitationEventsData by lazy { MutableLiveData<EventsData>() }
    internal val eventsDataError by lazy { MutableLiveData<EventListRepositoryError>() }
    /**
     * Collects rows across accounts until the last one reports; as a HashSet, rows that are equal
     * collapse into one.
     */
    var allInvitationsEventsRowInfo: HashSet<EventRowInfo> = hashSetOf()
    /**
     * Accounts still to report. With 2 accounts, two emissions bring it from 2 to 0, and only the
     * second one publishes.
     */
    var accountsCounter: Int = 0

    init {
        accountsCounter = MeDoc.getCachedMeDocument().accounts.size
    }

    /**
     * Starts the load and returns at once; the value is set later on the main thread.
     */
    override fun fetchInstalledEventsData(): LiveData<EventsData> {
        loadInstalledEvents()
        return installedEventsData
    }

    override fun fetchInvitationEventsData(): LiveData<EventsData> {
        loadInvitations()
        return invitationEventsData
    }

    override fun fetchEventsDataError(): LiveData<EventListRepositoryError> {
        return eventsDataError
    }

    @VisibleForTesting
    fun loadInstalledEvents() {
        installedEventsSubscription?.dispose()
        // Each event value is mapped by installedEventsRowInfo, collected by toList and set with
        // an empty AccountType and InvitationResponse. Errors reach loadInstalledEventsError, and
        // the empty error consumer ends the stream without publishing.
        installedEventsSubscription = MeDoc.get()
            .observeOn(Schedulers.io())
            .doOnError(::loadInstalledEventsError)
            .flatMapObservable { navDoc ->
                Observable.fromIterable(navDoc.events.values)
            }
            .observeOn(Schedulers.computation())
            .map(::installedEventsRowInfo)
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ installedEvents ->
                installedEventsData.value = EventsData(MeDoc.AccountType(), installedEvents, InvitationResponse())
            }, { })
    }

    @VisibleForTesting
    fun loadInvitations() {
        accountsSubscription?.dispose()
        // Accounts are emitted one by one; an account whose type matches none of the checks starts
        // no task.
        accountsSubscription = MeDoc.get()
            .observeOn(Schedulers.io())
            .doOnError(::loadInvitationsError)
            .flatMapObservable { meDoc ->
                Observable.fromIterable(meDoc.accounts.values)
            }
            .observeOn(Schedulers.computation())
            .subscribe({ accountType ->
                if (isEmailAccount(accountType) || isAccountLogin(accountType)) {
                    loadEmailInvitations(accountType)
                }
                // This is a separate if rather than an else, so each check is made independently.
                if (isThirdPartyAccount(accountType)) {
                    loadThirdPartyLoginInvitations(accountType)
                }
            }, { })
    }

    @VisibleForTesting
    fun isEmailAccount(accountType: MeDoc.AccountType): Boolean {
        return accountType.getType() == MeDoc.AccountType.Type.Email
    }

    @VisibleForTesting
    fun isAccountLogin(accountType: MeDoc.AccountType): Boolean {
        return accountType.getType() == MeDoc.AccountType.Type.AccountLogin
    }

    @VisibleForTesting
    fun isThirdPartyAccount(accountType: MeDoc.AccountType): Boolean {
        return accountType.getType() == MeDoc.AccountType.Type.ThirdPartyClient
    }

    @VisibleForTesting
    fun loadEmailInvitations(accountType: MeDoc.AccountType) {
        // Passes the repository itself, so the task has a reference to it.
        loadEmailInvitationsTask(this, accountType, accountType.id, accountType.token).execute()
    }

    @VisibleForTesting
    fun loadThirdPartyLoginInvitations(accountType: MeDoc.AccountType) {
        loadThirdPartyLoginInvitationsTask(
            this,
            accountType,
            accountType.endpoint,
            accountType.credentials
        ).execute()
    }

    @VisibleForTesting
    fun emitEventsDataEventually(accountType: MeDoc.AccountType, invitationResponse: InvitationResponse?) {
        // A null response returns before the counter is touched.
        if (invitationResponse == null) return
        // toList emits even for an empty invitation list, so an account with no invitations still
        // counts down.
        installedInvitationsSubscription = Observable.fromIterable(invitationResponse.invitations)
            .observeOn(Schedulers.computation())
            .map(::emitEventsDataEventuallyRowInfo)
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { allInvitations ->
                accountsCounter--
                allInvitationsEventsRowInfo.addAll(allInvitations)
                // Publish only once the invitations of every account have been collected
                if (accountsCounter == 0) {
                    // Re-reads MeDoc to reset the counter to the current number of accounts for
                    // the next round. The published accountType and invitationResponse belong to
                    // whichever account reported last.
                    MeDoc.get().observeOn(AndroidSchedulers.mainThread())
                        .subscribe { meDoc ->
                            accountsCounter = meDoc.accounts.size
                            invitationEventsData.value = EventsData(accountType, allInvitationsEventsRowInfo.toList(), invitationResponse)
                            // Clearing runs after toList has copied the rows, so the published
                            // list keeps them and the next round starts empty.
                            allInvitationsEventsRowInfo.clear()
                        }
                }
            }
    }
}
