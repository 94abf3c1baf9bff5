/*
 * Collects invitations for every account cached in the user's me document and returns them with a
 * single sign-on token for script callers. loadInvitations walks the accounts: Email accounts are
 * queried through EmailInvitationsLoader, and ThirdPartyClient accounts through
 * TplInvitationsLoader. Each reply becomes an InvitationResponse, and its invitations are merged
 * into one set. Subclasses implement getAll and can use toMaps or toMap to turn the merged list
 * into plain maps for the script side.
 */
package com.prirero.android.appscripts.core.context;

import androidx.annotation.NonNull;

import com.prirero.android.activation.emaillogin.task.EmailInvitationsLoader;
import com.prirero.android.activation.thirdpartylogin.task.TplInvitationsLoader;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.InvitationResponse;
import com.prirero.android.models.MeDoc;
import com.prirero.android.tasks.ActivationFormTask;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

/**
 * AppScripts helper for all invitation related logic.
 */
public abstract class AsInvitations extends JsAwareObject {
    private static final String TAG = "AsInvitations";

    /**
     * Gets the invitations using all accounts in user's _me doc.
     *
     * @param parentEvent string, uuid of parent event
     * @param withFriends boolean, passed on to the email invitations loader
     * @return AsInvitationResponse holding the ssoToken and invitations
     */
    @SuppressWarnings("WeakerAccess")
    protected AsInvitationResponse loadInvitations(String parentEvent, Boolean withFriends) throws Exception {
        // Duplicates are dropped only as far as Invitation's equals and hashCode allow. The final
        // order is unspecified because this HashSet is copied into the returned list.
        Set<Invitation> invitations = new HashSet<>();   //Use a Set to avoid duplicate invitations
        Response response;
        InvitationResponse invitationResponse;
        // Stays null when no account returns a token. Otherwise each later account in iteration
        // order overwrites an earlier token, so with two accounts both returning tokens the second
        // one's is returned.
        String ssoToken = null;
        for (MeDoc.AccountType accountType : MeDoc.getCachedMeDocument().getAccounts().values()) {

            if (accountType.getType() == MeDoc.AccountType.Type.Email) {
                // Email accounts authenticate with the account's stored token, and parentEvent and
                // withFriends are passed straight through.
                response = EmailInvitationsLoader.getInstance().load(accountType.token, parentEvent, withFriends);
                if (response.isSuccessful()) {
                    // Only a successful reply's body is read and parsed. A parse error throws out
                    // of the whole method, so accounts after this one are not queried.
                    invitationResponse = ObjectMapperFactory.getObjectMapper().readValue(response.body().string(), InvitationResponse.class);

                    if(invitationResponse != null && invitationResponse.ssoToken != null) {
                        ssoToken = invitationResponse.ssoToken;
                    }

                    if(invitationResponse != null && invitationResponse.invitations != null) {
                        invitations.addAll(invitationResponse.invitations);
                    }
                } else {
                    // An unsuccessful reply is closed without being read, and that account
                    // contributes nothing.
                    response.close();
                }
            } else if (accountType.getType() == MeDoc.AccountType.Type.ThirdPartyClient) {
                Map<String, String> tplHeaders = ActivationFormTask.Companion.initHeaders();
                if (parentEvent != null) {
                    // This writes into the cached account's own credentials map, so the
                    // parent_event entry stays there after this call.
                    accountType.credentials.put("parent_event", parentEvent);
                }
                response = TplInvitationsLoader.load(accountType.endpoint, tplHeaders, accountType.credentials);
                // The third-party reply is passed to TplInvitationsLoader.parseResponse; this
                // method makes no isSuccessful check for this branch.
                invitationResponse = TplInvitationsLoader.parseResponse(response);

                if(invitationResponse.ssoToken != null){
                    ssoToken = invitationResponse.ssoToken;
                }
                if(invitationResponse.invitations != null) {
                    invitations.addAll(invitationResponse.invitations);
                }
            }
        }
        // If no account is Email or ThirdPartyClient, the result is an empty list with a null
        // token.
        return new AsInvitationResponse(new ArrayList<>(invitations), ssoToken);
    }

    /**
     * Loads the invitations
     *
     * @param options Map with arguments
     * @param callback function receiving the result
     */
    public abstract void getAll(Map options, @NonNull AsFunction callback);

    /**
     * Converts each invitation in order through toMap; an empty input gives an empty list.
     */
    protected List<Map<String, Object>> toMaps(List<Invitation> invitations) {
        List<Map<String, Object>> mapList = new ArrayList<>();
        for(Invitation invitation : invitations) {
            mapList.add(toMap(invitation));
        }
        return mapList;
    }

    protected Map<String, Object> toMap(Invitation invitation) {
        // Jackson's convertValue serialises the invitation and reads it back as a Map, so the keys
        // follow Invitation's JSON property names.
        return ObjectMapperFactory.getObjectMapper().convertValue(invitation, Map.class);
    }

    /**
     * This is an inner, non-static class, so each instance belongs to the AsInvitations that
     * created it. Its fields are package-private and are read directly within this package.
     */
    public class AsInvitationResponse {
        List<Invitation> invitations;
        String ssoToken;

        public AsInvitationResponse(List<Invitation> invitations, String token) {
            this.invitations = invitations;
            this.ssoToken = token;
        }
    }
}
