/*
 * Purges invitation events from the stored MeDoc whose activation code matches a row of the given
 * event list, and removes accounts from the MeDoc. Each event with a non-null actcode is streamed
 * through the io and computation schedulers and checked against the list. A removal task runs for
 * each match and tells the listener when it succeeds. Only one purge subscription is kept at a
 * time.
 */
package com.prirero.android.eventlist.handler

import androidx.annotation.VisibleForTesting
import com.prirero.android.eventlist.data.EventsData
import com.prirero.android.models.MeDoc
import com.prirero.android.models.PrireRoEvent
import com.prirero.android.tasks.RemoveEventTask
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

object EventListHandlerImpl : EventListHandler {

    /**
     * Holds the running purge so the next call can dispose it first; null until the first purge.
     */
    private var installedEventsDisposable: Disposable? = null

    override fun purgeInstalledInvitationEvents(
            eventListHandlerListener: EventListHandler.EventListHandlerListener?, eventsData: EventsData) {
        installedEventsDisposable?.dispose()
        installedEventsDisposable = MeDoc.get().observeOn(Schedulers.io())
                .doOnError(Timber::e)
                .flatMapObservable { navDoc -> Observable.fromIterable(navDoc.events.values) }
                .filter { prireRoEvent -> prireRoEvent.actcode != null }
                .observeOn(Schedulers.computation())
                .subscribe({ prireRoEvent ->
                    if (isEventInList(prireRoEvent, eventsData)) {
                        // Runs once per matching event, so one purge can lead to several
                        // onEventPurged calls.
                        removePrireRoEvent(eventListHandlerListener, prireRoEvent)
                    }
                }, { /* already logged by doOnError */ })
    }

    @VisibleForTesting
    fun isEventInList(prireRoEvent: PrireRoEvent, eventsData: EventsData): Boolean {
        for (eventRow in eventsData.eventsRowInfo) {
            // Matching ignores case; a row with no invitation or no actcode never matches.
            if (eventRow.invitation?.actcode?.equals(prireRoEvent.actcode, /* ignoreCase = */ true) == true) {
                return true
            }
        }
        return false
    }

    fun removePrireRoEvent(
            eventListHandlerListener: EventListHandler.EventListHandlerListener?, prireRoEvent: PrireRoEvent) {
        object : RemoveEventTask.RemoveEventAndResetUiTask() {
            override fun onSuccess(removingActiveEvent: Boolean?) {
                super.onSuccess(removingActiveEvent)
                // Fires only after the task reports success and the base onSuccess has run.
                eventListHandlerListener?.onEventPurged(prireRoEvent)
            }
        }.safelyExecute(prireRoEvent)
    }

    override fun removeAccount(accountId: String) {
        // The account is dropped from the loaded MeDoc, then the MeDoc is saved; a load or save
        // error is logged.
        MeDoc.get()
                .doOnSuccess { meDoc -> meDoc.accounts.remove(accountId) }
                .flatMapCompletable(MeDoc::save)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, Timber::e)
    }

    override fun removeAccountAsync(accountId: String) {
        MeDoc.get()
                .subscribe({ meDoc -> meDoc.accounts.remove(accountId) }, Timber::e)
    }
}
