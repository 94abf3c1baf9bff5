/*
 * Fetches the invitations for one invitation token on a background thread and turns the reply into
 * an InvitationResponse. doInBackground gets the HTTP response from EmailInvitationsLoader and
 * parses a 200 body with the shared ObjectMapper. Every other status goes to
 * throwInvitationException.
 */
package com.prirero.android.activation.accountlogin.task

import com.prirero.android.activation.emaillogin.task.EmailInvitationsLoader
import com.prirero.android.api.exceptions.InvitationException
import com.prirero.android.api.exceptions.InvitationTokenExpired
import com.prirero.android.concurrent.AsyncTask
import com.prirero.android.helpers.ErrorUiNotifier
import com.prirero.android.models.InvitationResponse
import com.prirero.android.utils.ObjectMapperFactory
import okhttp3.Response

open class LoadAccountInvitationsTask(private val invitationToken: String) : AsyncTask<Any?, Void?, InvitationResponse?>() {
    override fun doInBackground(vararg params: Any?): InvitationResponse? {
        var invitationResponse: InvitationResponse? = null
        val response = EmailInvitationsLoader.getInstance().load(invitationToken)
        // Only status 200 is parsed. Any other 2xx code, such as 204, falls to the else branch.
        if (response.isSuccessful && response.code() == 200) {
            val objectMapper = ObjectMapperFactory.getObjectMapper()
            val responseBody = response.body() ?: throw NullPointerException()
            invitationResponse = objectMapper.readValue(responseBody.string(), InvitationResponse::class.java)
        } else {
            // use closes the response once the check finishes. A successful non-200 status passes
            // both checks, so the task then returns null.
            response.use { throwInvitationException(it) }
        }
        return invitationResponse
    }

    private fun throwInvitationException(response: Response) {
        // 401 is checked first, so an expired token raises InvitationTokenExpired without showing
        // the error dialog.
        if (response.code() == 401) throw InvitationTokenExpired("Account is expired", response.code())
        if (!response.isSuccessful) {
            val errorMessage = "Unable to fetch invitations"
            ErrorUiNotifier.showDialogBundled(1701, "account.email.invitations_failed")
            throw InvitationException(errorMessage, response.code())
        }
    }

}
