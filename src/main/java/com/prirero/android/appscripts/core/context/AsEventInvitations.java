/*
 * Lists invitations for the active event inside a worker whose return array feeds the script
 * callback. When installed_instances is true, it reads MeDoc synchronously and converts each
 * installed event whose parent is the active event. Otherwise it needs at least one registered
 * account and loads invitations remotely through the inherited loadInvitations, adding an
 * sso_token when one is returned. Failures come back as error maps, not exceptions.
 */
package com.prirero.android.appscripts.core.context;

import androidx.annotation.NonNull;

import com.google.common.collect.ImmutableMap;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.LocalDbTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsEventInvitations extends AsInvitations {

    @Override
    public void getAll(Map installedInstances, @NonNull AsFunction callback) {
        executeAppScriptsWorkers(() -> {
            if (CouchTyper.toBoolean(installedInstances.get("installed_instances"), false)) {
                List<Invitation> invitations = new ArrayList<>();
                try {
                    for (PrireRoEvent prireRoEvent : MeDoc.getMeDocSync().getEvents().values()) {
                        // Matches on parent ID. With active event "A", an installed event whose
                        // parent is "A" is included, while one with no parent is skipped.
                        if (getApp().getActiveEvent().getEventId().equals(prireRoEvent.getParentEvent())) {
                            invitations.add(prireRoEvent.toInvitation());
                        }
                    }
                } catch (LocalDbTask.LocalDbException e) {
                    return toArray(toErrorMap("Unable to get installed events"));
                }

                return toArray(null, ImmutableMap.of("invitations", toMaps(invitations)));
            }

            // The account check applies only to the loading path, not to installed instances.
            if (MeDoc.getCachedMeDocument().getAccounts().isEmpty()) {
                return toArray(toErrorMap("No account registered on the device"));
            }

            try {
                AsInvitations.AsInvitationResponse invitationResponse = loadInvitations(getApp().getActiveEvent().getEventId(), null);

                List<Invitation> invitations = invitationResponse.invitations;
                Map<String, Object> response = new HashMap<>();
                response.put("invitations", toMaps(invitations));
                if (invitationResponse.ssoToken != null) {
                    response.put("sso_token", invitationResponse.ssoToken);
                }

                return toArray(null, response);
            } catch (Exception e) {
                return toArray(toErrorMap("Impossible to load invitations"));
            }
        }, callback);
    }
}
