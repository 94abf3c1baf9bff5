/*
 * Checks in the background which node the directory service now assigns to the active event, and
 * moves the event to that node. The nearest-node request carries the event's auth key header and
 * the device's local IP; an unsuccessful answer ends the run silently. A revocation answer is
 * handed to AppRevokedHandler. Otherwise the node is validated by posting the app manifest: a
 * changed manifest is stored on the event and the MeDoc is saved, and a changed node URL is
 * written to the event, the replication settings and the JS context. Node errors become
 * BackEndExceptions, which, being IOExceptions, are caught and logged here.
 */
package com.prirero.android.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.appscripts.core.context.AsNode;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dto.EventInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.dto.ServiceErrorInfo;
import com.prirero.android.helpers.EventHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;

import timber.log.Timber;

public class DirectoryServiceTask extends SimpleTask {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG =  DirectoryServiceTask.class.getSimpleName();
    protected final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    /**
     * Header name under which the event's server auth key is sent, when the event has one.
     */
    static final String X_AUTH_KEY_PARAM = "X-Auth-Key";
    static final String LOCAL_IP_PARAM = "localip";

    @Override
    protected void doInBackground() throws Exception {

        PrireRoEvent event = mApp.getActiveEvent();
        if (event == null) {
            // A run started with no active event fails here instead of asking the service for a
            // node.
            throw new IllegalStateException("No active event found!");
        }
        Response dsResponse = PrireRoDS.getNearestNode(event, initHeaders(event), initQueryParams(event));

        if (!dsResponse.isSuccessful()) {
            // The body is not read on this path, so the response is closed here to release its
            // connection; a failed lookup keeps the current node.
            dsResponse.close();
            return;
        }

        NodeInfo nodeInfo = ObjectMapperFactory.getObjectMapper().readValue(dsResponse.body()
                .byteStream(), NodeInfo.class);

        // On revocation, the manifest check and the node switch are both skipped.
        if(nodeInfo.isRevokeAppAccess()) {
            // Handle app revocation

            EventHelper.onActiveEvent(event, e -> {
                // AppRevokedHandler runs on the event that EventHelper.onActiveEvent passes to the
                // callback.
                new AppRevokedHandler().safelyExecute(e);
            });

            return;
        }

        // The manifest request also checks node access: validate throws a BackEndException for a
        // refused node, and the catch below logs it, so the event keeps its current node and
        // manifest.
        try{
            // Validate server access and fetch manifest (synchronous call
            // acceptable since it is within a background thread)
            PrireRoEvent.EventManifest nodeManifest = getNodeManifest(nodeInfo.getNodeUrl(), nodeInfo.getEventId());

            // Check if there are any changes in the manifest
            if (!Objects.equal(nodeManifest, event.getEventManifest())) {
                // Guava's Objects.equal treats two nulls as equal, so only a real difference
                // reaches this update.
                Timber.d("Apps' Manifest changed: " + event.getEventManifest() + " -> " + nodeManifest);

                // Replication settings are reloaded here only when the bulk-get flag flips; other
                // manifest changes just replace the manifest.
                if(nodeManifest.isBulkGetEnabled() != event.getEventManifest().isBulkGetEnabled()) {
                    ServiceManager.getInstance().reloadReplicationSettings();
                }

                // Update the manifest.
                event.setManifest(nodeManifest);

                // Persist updated base event configuration to disk
                MeDoc.getAndSaveAsync();
            }

            // access and manifest are both valid, switch node if the url changed
            if (nodeInfo.getNodeUrl().equals(event.getNodeUrl())) {
                // An unchanged URL ends the run here, after any manifest update above has already
                // been stored.
                Timber.v("Nothing to update: new url the same: " + nodeInfo.getNodeUrl());
                // No update necessary
                return;
            }

            // Update event object
            event.setNodeUrl(nodeInfo.getNodeUrl());
            // reload replication settings
            ServiceManager.getInstance().reloadReplicationSettings();

            // register new node in js context
            AsNode.setNodeInfo(PrireRoApi.getNodeApiEventUrl(event), nodeManifest.getNodeDbUuid());

            // Persist updated base event configuration to disk
            MeDoc.getAndSaveAsync();

            // Registration uses the node DB UUID from the manifest just validated.
            Timber.v("Event document updated to new cloud instance: " + event.getNodeUrl());


        }catch(IOException ioe){
            // Any IOException, including the BackEndExceptions from validate, ends the run here
            // after logging; nothing that was already updated above is rolled back.
            Timber.e(ioe, "skipping invalid node");
            // skip invalid node
        }
    }

    @VisibleForTesting
    public HashMap<String, String> initHeaders(@NonNull PrireRoEvent event){
        // Starts from an empty map: for a key "k1" the result is {X-Auth-Key=k1}, and with no key
        // or an empty key the map stays empty.
        return addXAuthKeyToHeadersWhenAvailable(event, new HashMap<>());
    }

    @VisibleForTesting
    public HashMap<String, String> addXAuthKeyToHeadersWhenAvailable(@NonNull PrireRoEvent event, @NonNull HashMap<String, String> headers ){
        final String serverKey = event.getServerAuthKey();
        // Null and empty keys are both left out, so no blank auth header is sent.
        if(serverKey != null && !serverKey.isEmpty()){
            headers.put(X_AUTH_KEY_PARAM, serverKey);
        }
        return headers;
    }

    @VisibleForTesting
    public LinkedHashMap<String, String> initQueryParams(@NonNull PrireRoEvent event){
        // An insertion-ordered map holding only localip, with the address taken from getIpAddress.
        LinkedHashMap<String, String> requestParams = new LinkedHashMap<>();
        requestParams.put(LOCAL_IP_PARAM, getIpAddress());
        return requestParams;
    }

    @VisibleForTesting
    public String getIpAddress() {
        // Kept as an overridable instance method so tests can substitute the address instead of
        // reading the network.
        return NetworkHelper.getIpAddress();
    }

    /**
     * Posts the app's manifest to the node's validation URL for eventId and returns the manifest
     * the node sends back; validate turns error responses into BackEndExceptions. The auth headers
     * come from the active event, not from nodeUrl.
     */
    protected PrireRoEvent.EventManifest getNodeManifest(String nodeUrl, String eventId) throws IOException {
        final Map<String, String> requestParams = new HashMap<>();
        requestParams.put("Accept", "application/json");
        requestParams.put("Content-Type", "application/json");
        requestParams.putAll(NetworkHelper.getServerAuthHeaders(mApp.getActiveEvent()));

        Map bundleParams = new HashMap<>();
        bundleParams.put("app_manifest", mApp.getAppManifest());

        final String apiUrl = PrireRoApi.getValidateNodeWithAppManifestUrl(nodeUrl, eventId);
        final RemoteUrlLoader loader = new RemoteUrlLoader(apiUrl, requestParams);

        Response response = loader.post(bundleParams);

        // The body is read before validation because validate parses the error details out of it.
        String jsonResponse = response.body().string();
        validate(jsonResponse, response, eventId);

        EventInfo eventInfo = mMapper.readValue(jsonResponse, EventInfo.class);
        return eventInfo.getAppManifest();
    }

    private void validate(String jsonResponse, Response response, String eventId)
            throws BackEndTask.BackEndException {
        // A successful response passes without further checks.
        if (!response.isSuccessful()) {
            int httpStatusCode = response.code();
            ServiceErrorInfo errorINfo = ServiceErrorInfo.fromErrorResponse(jsonResponse);
            Integer nodeErrorCode = errorINfo.getErrorCode();

            final String message = "Error at updating manifest for eventId: " + eventId + ", status code: " +
                    httpStatusCode + ", status message : " + response.message() +
                    ", error message: " + errorINfo;
            Timber.e(message);

            // Every failed validation is reported as a handled exception before it is mapped to a
            // UI code.
            ReportingUtils.logHandledException(new IllegalStateException(message));

            // A node error code in the body takes precedence over the HTTP status; for example,
            // 2101 becomes UI code 1150 with the invalid-code message.
            if (nodeErrorCode != null) {
                Timber.e("Error from Node. 'error_code' = "
                        + nodeErrorCode + ", text = " + errorINfo.getErrorText());
                switch (nodeErrorCode) {
                    case 2100:
                        throw new BackEndTask.BackEndException(
                                1152,
                                "instantiation.invalid_activation_code");
                    case 2101:
                        throw new BackEndTask.BackEndException(
                                1150,
                                "instantiation.invalid_activation_code");
                    case 2102:
                        throw new BackEndTask.BackEndException(
                                1153,
                                "instantiation.activation_assistance_noretry");
                    case 2103:
                        throw new BackEndTask.BackEndException(
                                1151,
                                "instantiation.manifest_incompatibility");
                    case 2104:
                        throw new BackEndTask.BackEndException(
                                1171,
                                "instantiation.invalid_activation_code");
                    default:
                        // Unlisted node codes pass through as the UI code; for example, 2199 gives
                        // BackEndException(2199, "instantiation.activation_assistance").
                        throw new BackEndTask.BackEndException(
                                nodeErrorCode,
                                "instantiation.activation_assistance");
                }
            } else {
                // plain http errors
                if (httpStatusCode == 405 || httpStatusCode == 412) {
                    throw new BackEndTask.BackEndException(
                            1151,
                            "instantiation.manifest_incompatibility");
                } else if (httpStatusCode == 500) {
                    throw new BackEndTask.BackEndException(
                            1158,
                            "instantiation.activation_assistance");
                } else if (httpStatusCode == 502) {
                    throw new BackEndTask.BackEndException(
                            1157,
                            "instantiation.activation_assistance");
                } else if (httpStatusCode == 504) {
                    throw new BackEndTask.BackEndException(
                            1156,
                            "instantiation.activation_assistance");
                } else {
                    // For the remaining statuses, 400 maps to 1150, 401 to 1152, and any other,
                    // such as 403 or 404, to 1154.
                    switch (httpStatusCode) {
                        case 400: // bad request
                            throw new BackEndTask.BackEndException(
                                    1150,
                                    "instantiation.invalid_activation_code");
                        case 401: // unauthorized
                            throw new BackEndTask.BackEndException(
                                    1152,
                                    "instantiation.invalid_activation_code");

                        default:
                            throw new BackEndTask.BackEndException(
                                    1154,
                                    "instantiation.activation_assistance");
                    }
                }
            }
        }
    }
}
