/*
 * Removes a linked account from the user's MeDoc and revokes that account's invitation token on
 * the server. The MeDoc is loaded as an Rx Single, edited in place and then saved as a
 * Completable. The revoke request runs on an Anko background thread and reports back on the UI
 * thread through a RevokeInvitationListener. When removal starts here, the presenter itself is
 * that listener. Failures on either path are only logged.
 */
package com.prirero.android.fragments.accounts

import androidx.annotation.VisibleForTesting
import com.prirero.android.api.DirectoryService
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.models.MeDoc
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import timber.log.Timber

class AccountsPresenter : AccountsContract.Presenter, AccountsContract.RevokeInvitationListener {

    override fun removeAccountClicked(account: MeDoc.AccountType) {
        getMeDoc()
                .doOnSuccess {
                    removeAccountFromTheMeDoc(it, account)
                    revokeInvitationToken(account, this)
                }
                .flatMapCompletable(MeDoc::save)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, { Timber.w(it, "removeAccountClicked failed to update the MeDoc") })
    }

    @VisibleForTesting
    fun getMeDoc(): Single<MeDoc> {
        return MeDoc.get()
    }

    @VisibleForTesting
    fun removeAccountFromTheMeDoc(meDoc: MeDoc, account: MeDoc.AccountType) {
        meDoc.accounts.remove(account.id)
    }

    override fun revokeInvitationToken(account: MeDoc.AccountType, revokeInvitationListener: AccountsContract.RevokeInvitationListener) {
        doAsync {
            val loader = RemoteUrlLoader(REVOKE_TOKEN_INVITATION_URL)
            val response = loader.post(getQueryParams(account))
            // The listener is called back on the UI thread, and an unsuccessful response hands its
            // status code to onRevokeError.
            uiThread {
                if (response.isSuccessful) {
                    revokeInvitationListener.onRevokeSuccess()
                } else {
                    revokeInvitationListener.onRevokeError(response.code())
                }
            }
        }
    }

    @VisibleForTesting
    fun getQueryParams(account: MeDoc.AccountType): HashMap<String, String> {
        return hashMapOf(TOKEN_QUERY_PARAM to account.token)
    }

    override fun onRevokeSuccess() {
        // Nothing to do on success.
    }

    override fun onRevokeError(errorCode: Int) {
        logWarning("revokeInvitationToken failed with response error code: $errorCode")
    }

    @VisibleForTesting
    fun logWarning(message: String) {
        Timber.w(message)
    }

    companion object {
        const val TOKEN_QUERY_PARAM = "token"
        /**
         * Built once, when the companion object is first used, from the directory service base
         * URL.
         */
        val REVOKE_TOKEN_INVITATION_URL = "${DirectoryService.getDirectoryServiceUrl()}/tokens/invitations/revoke"
    }
}
