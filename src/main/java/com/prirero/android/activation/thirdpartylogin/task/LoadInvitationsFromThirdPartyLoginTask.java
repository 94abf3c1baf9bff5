/*
 * Form task whose background step parses the base task's response into a third-party-login
 * invitation result and keeps it in a field. On success it stores the third-party account in
 * MeDoc, using the parsed account name with this task's endpoint and post parameters. It hands the
 * result to success only after that store completes, on the main thread. An unsuccessful status, a
 * missing parsed result or any error ends in failed.
 */
package com.prirero.android.activation.thirdpartylogin.task;

import androidx.annotation.NonNull;

import com.prirero.android.activation.data.TplInvitationResponse;
import com.prirero.android.models.InvitationResponse;
import com.prirero.android.models.MeDoc;
import com.prirero.android.tasks.ActivationFormTask;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Map;

import okhttp3.Response;

public abstract class LoadInvitationsFromThirdPartyLoginTask extends ActivationFormTask {

    /**
     * Written on the background thread in doInBackground and read later in onSuccess; null means
     * parsing produced no result.
     */
    private TplInvitationResponse mResponse;

    public LoadInvitationsFromThirdPartyLoginTask(String endpoint, Map<String, String> postParams) {
        super(endpoint, postParams);
    }

    @Override
    protected @NonNull Response doInBackground(Object... params) {
        Response response = super.doInBackground(params);

        // get invitations
        mResponse = TplInvitationsLoader.parseResponse(response);
        return response;
    }

    @Override
    protected void onSuccess(final Response response) {
        if (response.isSuccessful() && mResponse != null) {

            // success is called only after storeThirdPartyLoginAccount completes, and is moved to
            // the main thread for UI work.
            MeDoc.get().subscribe(meDoc -> meDoc.storeThirdPartyLoginAccount(mResponse.getAccountName(), getEndpoint(), getPost())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> success(mResponse)));
        } else {
            failed(response.code());
        }
    }

    @Override
    protected void onError(Throwable e) {
        // 0 tells subclasses that no HTTP status was available.
        failed(0);
    }

    protected abstract void failed(int statusCode);

    protected abstract void success(InvitationResponse response);

}
