package com.prirero.android.activation.thirdpartylogin.task;

import androidx.annotation.Nullable;

import com.prirero.android.activation.data.TplInvitationResponse;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.tasks.ActivationFormTask;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;
import timber.log.Timber;

/**
 * Loads the invitations of a third-party login account: its credentials are posted to the
 * account's endpoint, as the third-party login form does.
 */
public class TplInvitationsLoader {

    private TplInvitationsLoader() {
    }

    /**
     * A relative endpoint is taken relative to the directory service.
     */
    public static Response load(String endpoint, Map<String, String> headers, Map<String, String> credentials) throws IOException {
        String url = ActivationFormTask.Companion.transformEndPointIfRelative(endpoint);
        return new RemoteUrlLoader(url, headers).post(credentials);
    }

    /**
     * Null when the response is not successful, has no body or cannot be read.
     */
    @Nullable
    public static TplInvitationResponse parseResponse(Response response) {
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            return null;
        }
        try {
            return ObjectMapperFactory.getObjectMapper().readValue(body.bytes(), TplInvitationResponse.class);
        } catch (IOException e) {
            Timber.w(e, "Unable to read the third-party login invitations");
            return null;
        }
    }
}
