package com.prirero.android.fragments.accounts

import com.prirero.android.models.MeDoc

/**
 * Contract between the accounts screen and its presenter: removing a stored account and revoking
 * the invitation token it was created with on the directory service.
 */
interface AccountsContract {

    interface Presenter {
        fun removeAccountClicked(account: MeDoc.AccountType)

        fun revokeInvitationToken(account: MeDoc.AccountType, revokeInvitationListener: RevokeInvitationListener)
    }

    /**
     * Result of a revoke request, delivered on the UI thread.
     */
    interface RevokeInvitationListener {
        fun onRevokeSuccess()

        /**
         * @param errorCode the HTTP status code of the failed request
         */
        fun onRevokeError(errorCode: Int)
    }
}
