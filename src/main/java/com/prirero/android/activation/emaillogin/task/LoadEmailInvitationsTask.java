/*
 * Background task that fetches the invitations for one account's token and parses the JSON body
 * into an InvitationResponse. The status check runs before the body is read. A 401 marks the
 * stored account as expired and fails. Any other non-success status shows an error dialog and
 * fails with that status code. A successful response clears the expired flag. Subclasses stay
 * abstract and handle the result.
 */
package com.prirero.android.activation.emaillogin.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.exceptions.InvitationException;
import com.prirero.android.api.exceptions.InvitationTokenExpired;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.InvitationResponse;
import com.prirero.android.models.MeDoc;
import com.prirero.android.utils.ObjectMapperFactory;

import java.net.ConnectException;

import okhttp3.Response;

public abstract class LoadEmailInvitationsTask extends AsyncTask<Object, Void, InvitationResponse> {

    /**
     * Looked up once when the class loads and shared by every subclass instance.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    /**
     * Key into the MeDoc accounts map, used only to update the expired flag.
     */
    private String id;
    private String token;

    public LoadEmailInvitationsTask(String accountId, String token) {
        this.id = accountId;
        this.token = token;
    }

    @Override
    protected InvitationResponse doInBackground(Object... mParams) throws Exception {
        try {
            // Uses the token-only overload, so no parent event or all filter is sent.
            Response response = EmailInvitationsLoader.getInstance().load(this.token);

            // Must run before the body is read; on failure it closes the response and throws, so
            // parsing never sees an error body.
            checkAccountExpiration(response);

            ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();
            return objectMapper.readValue(response.body().string(), InvitationResponse.class);
        } catch (ConnectException e) {
            // The body is read with response.body().string(), which consumes it, so the body can
            // be parsed only once.
            throw new InvitationException("no connection", 500);
        } catch (InvitationTokenExpired expired) {
            // An expired token reaches callers as an InvitationException with code 500, not as the
            // 401 the server returned.
            throw new InvitationException("token expired", 500);
        }
    }

    private void checkAccountExpiration(Response response) throws Exception {
        if (response.code() == 401) {
            setAccountExpired(true);
            response.close();
            // Closing before reading response.code() works because the status line is already held
            // in the Response object.
            throw new InvitationTokenExpired("Account is expired", response.code());
        } else if (!response.isSuccessful()) {
            ErrorUiNotifier.showDialogBundled(1701, "account.email.invitations_failed");
            response.close();
            throw new InvitationException("Unable to fetch invitations", response.code());
        }
        setAccountExpired(false);
    }

    /*
     * Set the expired flag on the account
     */
    private void setAccountExpired(final boolean expired) {

        // The update runs when MeDoc emits, which may be after this task has finished; if no
        // account matches id, nothing is changed or saved.
        MeDoc.get().subscribe(meDoc -> {

            if (meDoc.getAccounts().get(id) != null) {
                meDoc.getAccounts().get(id).expired = expired;
                meDoc.saveAsync();
            }
        });
    }
}
