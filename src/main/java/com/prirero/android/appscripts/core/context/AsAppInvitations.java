/*
 * Keeps this instance's invitation list cached for scripts and for AsApp. getAll always reloads,
 * replaces the cache and returns the invitations as maps along with any SSO token.
 * getAppInvitations loads only while the cache is null, so after any load it returns the cached
 * list.
 */
package com.prirero.android.appscripts.core.context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.MeDoc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads and returns the user invitations.
 */
public class AsAppInvitations extends AsInvitations {
    /**
     * Null until the first load; it is written from worker threads.
     */
    private List<Invitation> invitations;

    @Override
    public void getAll(Map manager, @NonNull AsFunction callback) {
        executeAppScriptsWorkers(() -> {
            // With no account on the device, nothing is loaded and an error is returned.
            if (MeDoc.getCachedMeDocument().getAccounts().isEmpty()) {
                return toArray(toErrorMap("No account registered on the device"));
            }

            try {
                AsInvitationResponse resp = loadInvitations(null, true);

                // Replaces the cache, so later getAppInvitations calls see this list.
                this.invitations = resp.invitations;

                Map<String, Object> result = new HashMap<>();
                result.put("invitations", toMaps(invitations));
                // The token is added only when the response has one.
                if (resp.ssoToken != null) {
                    result.put("sso_token", resp.ssoToken);
                }

                return toArray(null, result);
            } catch (Exception e) {
                // Every failure becomes the same generic error; if loading throws, the earlier
                // cache is kept.
                return toArray(toErrorMap("Impossible to load invitations"));
            }
        }, callback);
    }

    @WorkerThread
    /* package */ List<Invitation> getAppInvitations() throws Exception {
        // Only null triggers a load; a loaded empty list stays cached and is returned as it is.
        if (invitations == null) {
            AsInvitationResponse resp = loadInvitations(null, true);
            invitations = resp.invitations;
        }

        return invitations;
    }
}
