/*
 * Gives app scripts access to the event node: its URLs and uuid, HTTP requests against the node
 * API, and "change" listeners. setNodeInfo stores the node API URL and event uuid in static
 * fields, then triggers every registered listener. Listeners live in one static map shared by all
 * instances, and the first constructor call creates it. For that reason the static methods check
 * for null, since they can run before any instance exists. request runs on the script worker pool
 * and hands an error/result pair to the callback.
 */
package com.prirero.android.appscripts.core.context;

import androidx.annotation.NonNull;

import com.prirero.android.api.PrireRoApi;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingListener;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.PrireRoLog;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ro.isdc.wro.extensions.script.RhinoUtils;

/**
 * App Scripts controller class for requests to the event node API.
 */
public class AsNode extends JsAwareObject {

    protected static final String TAG = "AsNode";
    private static final long serialVersionUID = -1432631235586524469L;

    /**
     * Keyed by the pending listener's id, so the id returned from addEventListener is the one
     * removeEventListener takes.
     */
    private static Map<String, AsPendingListener> nodeListeners;

    public static String uuid;
    public static String eventNodeApiUrl;

    public AsNode() {

        // Later instances reuse the existing map, so listeners registered through earlier
        // instances are kept.
        if (nodeListeners == null) nodeListeners = new HashMap<>();
    }

    public static void setNodeInfo(final String eventNodeApiUrl, final String eventUuid) {
        AsNode.eventNodeApiUrl = eventNodeApiUrl;
        AsNode.uuid = eventUuid;

        // The map is null until the first AsNode is constructed, and then there is nothing to
        // notify.
        if(nodeListeners != null) {
            for (AsPendingListener listener : nodeListeners.values()) {
                listener.trigger();
            }
        }
    }

    public static void clearListeners() {
        if (nodeListeners != null) {
            nodeListeners.clear();
        }
    }

    @SuppressWarnings("unused") //used in rhino context
    public String getUrl() {
        // Read from the active event on each call, not from the static eventNodeApiUrl set by
        // setNodeInfo.
        return getApp().getActiveEvent().getNodeUrl();
    }

    @SuppressWarnings("unused") //used in rhino context
    public String getDbUrl() {
        return PrireRoApi.getNodeDatabaseUrl(getApp().getActiveEvent());
    }

    @SuppressWarnings("unused") //used in rhino context
    public String getUuid() {
        return uuid;
    }

    @SuppressWarnings("unused") //used in rhino context
    public void request(final Object request, @NonNull AsFunction callback) {
        executeAppScriptsWorkers(() -> {
            Map requestData = null;
            String path = null;

            // A String argument is the path alone and sends no request data. Any other value is
            // cast to a Map, and its "path" entry gives the path.
            if (request instanceof String) {
                path = CouchTyper.toString(request);
            } else {
                requestData = (Map) request;
            }

            Map<String, Object> error = null;
            Map<String, Object> result = null;

            if (requestData != null) {
                path = CouchTyper.toString(requestData.get("path"));
            }

            // The path is appended after a slash, so a path of "items" requests eventNodeApiUrl +
            // "/items".
            String url = eventNodeApiUrl + "/" + path;

            try {
                result = AsContext.asHttpRequest(url, requestData);
            } catch (UnknownHostException e) {
                PrireRoLog.w(TAG, "UnknownHostException: " + RhinoUtils.toJson(request, true), e);
                error = new HashMap<>();
                error.put("error_code", 4000);
                error.put("message", "No connection with server");
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Request failed. Incoming data: " + RhinoUtils.toJson(request, true), e);
                error = Collections.singletonMap("message", e.getMessage());
            }

            // The callback receives the error first and the result second. After a caught
            // exception the result stays null.
            return toArray(error, result);
        }, callback);
    }

    @SuppressWarnings("unused") //used in rhino context
    public String addEventListener(final String eventName, @NonNull AsFunctionListener listener) {
        // Only the "change" event with a non-null listener is registered. Anything else returns
        // null and stores nothing.
        if (!("change".equals(eventName) && listener != null)) return null;
        AsPendingListener pendingListener = toPendingListener(listener);
        nodeListeners.put(pendingListener.getId(), pendingListener);
        return pendingListener.getId();
    }

    @SuppressWarnings("unused") //used in rhino context
    public void removeEventListener(final String id) {
        nodeListeners.remove(id);
    }

    @SuppressWarnings("unused") //used in rhino context
    public void removeAllEventListeners() {
        nodeListeners.clear();
    }

}
