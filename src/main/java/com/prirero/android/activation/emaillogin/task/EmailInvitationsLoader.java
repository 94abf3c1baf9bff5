/*
 * Builds and posts the invitations request for an invitation token. The load overloads pass null
 * for the optional parent event and "all" values, and the three-argument load joins a query string
 * to the directory service base URL. It then posts the token in a single-entry parameter map
 * through a new RemoteUrlLoader. One shared instance is created lazily through a holder class. A
 * ConnectException from the post is turned into an InvitationException with code 503; any other
 * failure reaches the caller unchanged.
 */
package com.prirero.android.activation.emaillogin.task;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.exceptions.InvitationException;

import java.net.ConnectException;
import java.util.HashMap;

import okhttp3.Response;

/**
 * Loads the invitations from REST API.
 */
public class EmailInvitationsLoader {

    /**
     * Key under which the invitation token is sent in the POST body.
     */
    public static final String INVITATION_TOKEN_PARAM = "invitationToken";

    /**
     * The JVM initialises this holder class only on the first getInstance call, so the single
     * instance is created lazily and just once.
     */
    private static class SingletonHelper {
        private static EmailInvitationsLoader INSTANCE = new EmailInvitationsLoader();
    }

    public static EmailInvitationsLoader getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private EmailInvitationsLoader() {
    }

    public Response load(String invitationToken) throws Exception {
        return load(invitationToken, null);
    }

    public Response load(String invitationToken, String imo) throws Exception {
        return load(invitationToken, imo, null);
    }

    /**
     * A null imo leaves out parent_event, and a null all leaves out the all parameter;
     * with_testing=true is always sent.
     */
    public Response load(String invitationToken, @Nullable String imo, @Nullable Boolean all) throws Exception {
        RemoteUrlLoader urlLoader = initRemoteUrlLoader(getInvitationsUrl(getAppBranding(), imo, all));
        HashMap<String, String> postParams = getInvitationsParams(invitationToken);

        try {
            return urlLoader.post(postParams);
        } catch (ConnectException noConnection) {
            // Only the post step is wrapped, so a ConnectException raised while building the URL
            // or loader is not converted here.
            throw new InvitationException("no connection", 503);
        }
    }

    @VisibleForTesting
    public String getAppBranding() {
        return PrireRoApplication.getInstance().getAppBranding();
    }

    @VisibleForTesting
    public String getInvitationsUrl(String branding, @Nullable String imo, @Nullable Boolean all) {
        // Example: branding "b", imo "e1", all true gives
        // "?branding=b&parent_event=e1&with_testing=true&all=true"; with both null it gives
        // "?branding=b&with_testing=true".
        String parentEvent = imo != null ? "&parent_event=" + imo : "";
        String queryParams = "?branding=" + branding + parentEvent + "&with_testing=true" + (all != null ? "&all=" + all : "");
        return getDirectoryServiceInvitationUrl() + queryParams;
    }

    @VisibleForTesting
    public String getDirectoryServiceInvitationUrl() {
        return DirectoryService.getInvitationsUrl();
    }

    @VisibleForTesting
    public RemoteUrlLoader initRemoteUrlLoader(String url) {
        return new RemoteUrlLoader(url);
    }

    @VisibleForTesting
    public HashMap<String, String> getInvitationsParams(String invitationToken) {
        // A null token throws NullPointerException here, before any request is built or sent.
        Preconditions.checkNotNull(invitationToken);
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put(INVITATION_TOKEN_PARAM, invitationToken);
        return postParams;
    }
}
