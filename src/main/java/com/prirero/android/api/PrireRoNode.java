/*
 * Sends requests to an event's node server through a fresh RemoteUrlLoader for each call. The
 * requests are activation and activation-auth posts addressed by node URL and event id, question
 * and vote posts for an event, and a participant-name lookup. Each loader applies the default JSON
 * headers plus server auth headers. Each request method returns the raw Response for the caller to
 * read and close.
 */
package com.prirero.android.api;

import com.prirero.android.dto.NodeInfo;
import com.prirero.android.models.PrireRoEvent;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;

public final class PrireRoNode {

    private PrireRoNode() {
    }

    /**
     * API version path
     */
    public static final String VERSION = "/api/v1/";

    public static Response activate(NodeInfo connectionInfo, Map<String, Object> data) throws IOException {
        // Posts to the node's /api/v1/eid/<event>/activation path built by PrireRoApi.
        String url = PrireRoApi.getActivateOnNodeByFullCodeUrl(connectionInfo.getNodeUrl(), connectionInfo.getEventId());
        return new RemoteUrlLoader(url).post(data);
    }

    public static Response activateAuth(String nodeUrl, String eventId, Map<String, Object> data) throws IOException {
        // Posts JSON to "<nodeUrl>/api/v1/eid/<eventId>/activation-auth".
        String url = PrireRoApi.getActivateAuthUrl(nodeUrl, eventId);
        return new RemoteUrlLoader(url).post(data);
    }

    public static Response askQuestion(PrireRoEvent event, Map<String, Object> data) throws IOException {
        // The event must be non-null; the URL ends in "/tagcloud/cloudentry" under the event's
        // node API path.
        String url = PrireRoApi.getQuestionsUrl(event);
        return new RemoteUrlLoader(url).post(data);
    }

    public static Response postVote(PrireRoEvent event, Map<String, Object> data) throws IOException {
        String url = PrireRoApi.getVotingUrl(event);
        return new RemoteUrlLoader(url).post(data);
    }

    public static Response paxName(String nodeUrl, String eventId, String personId) throws IOException {
        // Unlike the PrireRoApi builders, no /api/v1 segment is inserted; nodeUrl is used as given.
        String url = nodeUrl + "/eid/" + eventId + "/pid/" + personId + "/participant-name";
        return new RemoteUrlLoader(url).get();
    }


    public static String eventIconUrl(String nodeUrl, String eventId) {
        // Only builds the icon URL; no request is made here.
        return nodeUrl + "/eid/" + eventId + "/event-icon";
    }

}
