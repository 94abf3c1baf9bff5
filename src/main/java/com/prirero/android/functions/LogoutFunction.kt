/*
 * Logs out of the active event by removing it through a remove-and-reset-UI task. If that event
 * was an invitation, every cached account with a non-empty token has its token revoked through
 * AccountsPresenter. Each successful revocation adds the event list fragment and broadcasts a
 * request to close the nav drawer, while errors are only logged.
 */
package com.prirero.android.functions

import android.content.Context
import android.content.Intent
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prirero.android.PrireRoActivity
import com.prirero.android.PrireRoApplication
import com.prirero.android.fragments.accounts.AccountsContract
import com.prirero.android.fragments.accounts.AccountsPresenter
import com.prirero.android.helpers.FragmentHelper
import com.prirero.android.models.MeDoc
import com.prirero.android.models.PrireRoEvent
import com.prirero.android.tasks.RemoveEventTask
import timber.log.Timber

class LogoutFunction : PrireRoFunction() {

    override fun execute(fragment: Fragment?) {
        // Read before removeActiveEvent so the flag comes from the event being removed; having no
        // active event counts as not an invitation.
        val isInvite = getActiveEvent()?.isInvitation ?: false
        removeActiveEvent()
        if (isInvite) {
            val accountsPresenter = AccountsPresenter()
            val revokeInvitationListener = object : AccountsContract.RevokeInvitationListener {
                override fun onRevokeSuccess() {
                    showEventList(fragment?.context, fragment?.activity?.supportFragmentManager)
                }

                override fun onRevokeError(errorCode: Int) {
                    Timber.w("Revoke invitation token error: $errorCode")
                }

            }
            revokeInvitationToken(accountsPresenter, revokeInvitationListener)
        }
    }

    @VisibleForTesting
    fun revokeInvitationToken(accountsPresenter: AccountsContract.Presenter, revokeInvitationListener: AccountsContract.RevokeInvitationListener) {
        getAccounts().forEach {
            // Accounts with a null or empty token are skipped, and each remaining one triggers its
            // own request and its own listener callback.
            if (it.value.token != null && !it.value.token.isEmpty())
                accountsPresenter.revokeInvitationToken(it.value, revokeInvitationListener)
        }
    }

    @VisibleForTesting
    fun getAccounts(): Map<String, MeDoc.AccountType> {
        return MeDoc.getCachedMeDocument().accounts
    }

    @VisibleForTesting
    fun removeActiveEvent() {
        val task = getRemoveEventTask()
        // With no active event nothing runs, though the task object has already been created.
        if (getActiveEvent() != null) {
            task.safelyExecute(getActiveEvent())
        }
    }

    @VisibleForTesting
    fun getRemoveEventTask(): RemoveEventTask.RemoveEventAndResetUiTask = RemoveEventTask.RemoveEventAndResetUiTask()

    @VisibleForTesting
    fun getActiveEvent(): PrireRoEvent? = PrireRoApplication.getInstance().activeEvent

    @VisibleForTesting
    fun showEventList(context: Context?, supportFragmentManager: FragmentManager?) {
        // A null fragment passed to execute arrives here as null, so the event list is not shown
        // at all.
        if (context == null || supportFragmentManager == null) return
        FragmentHelper.addEventListFragment(supportFragmentManager, getParameters())
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(PrireRoActivity.CLOSE_NAV_DRAWER))
    }
}
