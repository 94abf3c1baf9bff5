/*
 * Keeps one process-wide socket, made lazily through a holder class, and every method that opens,
 * sends on, closes or forgets it does so under the instance lock. Incoming text arrives through
 * OkHttp's listener callbacks and is parsed and fanned out without that lock, so listeners can be
 * added or removed while a message is being dispatched. The socket field is cleared either by an
 * explicit close or when the socket it still holds reports closing or failure, and that lets a
 * later openIfEnabled connect again.
 */
package com.prirero.android.utils.websockets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import timber.log.Timber;

/**
 * The active event's web socket to its node (when the event's config enables it). Messages are
 * JSON objects {"signal": name, "params": {...}}: each one received goes to the app script
 * listeners registered for its signal, and sendSignal writes such an object.
 */
public final class WebSocketManager {

    /**
     * The standard WebSocket close code for a normal closure, sent back when the server starts
     * closing.
     */
    private static final int NORMAL_CLOSURE = 1000;

    private final List<AppWebSocketListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null when no socket is held; it is set as soon as a connect starts, so a second
     * openIfEnabled during the handshake does not open another socket.
     */
    private WebSocket webSocket;

    private WebSocketManager() {
    }

    public static WebSocketManager getInstance() {
        return Holder.INSTANCE;
    }

    /** Opens the socket of the active event, unless it is open already or disabled. */
    public synchronized void openIfEnabled() {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        if (event == null || webSocket != null) {
            return;
        }
        ConfigDocument config = event.getConfigDoc();
        if (config == null || !config.isWebSocketEnabled()) {
            return;
        }
        Request.Builder request = new Request.Builder().url(PrireRoApi.getNodeWebSocketUrl(event));
        // Headers with a null value are skipped because OkHttp's header() does not accept a null
        // value.
        for (Map.Entry<String, String> header : event.getServerAuthHeaders().entrySet()) {
            if (header.getValue() != null) {
                request.header(header.getKey(), header.getValue());
            }
        }
        webSocket = PrireRoApplication.getInstance().getHttpClient().newWebSocket(request.build(), new SocketListener());
    }

    public void addAppWebSocketListener(AppWebSocketListener listener) {
        // Removing first means a tag is registered once and the newest instance replaces the old
        // one; listeners with a null tag equal nothing, so each add of one appends another.
        listeners.remove(listener);
        listeners.add(listener);
    }

    /** Removes the listener with the same tag. */
    public void removeAppWebSocketListener(AppWebSocketListener listener) {
        listeners.remove(listener);
    }

    /**
     * @throws IllegalStateException when no socket is open or the data is not JSON-writable
     */
    public synchronized void sendSignal(Map data) {
        if (webSocket == null) {
            throw new IllegalStateException("Web socket is not open");
        }
        try {
            webSocket.send(ObjectMapperFactory.getObjectMapper().writeValueAsString(data));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to write the signal", e);
        }
    }

    public synchronized void closeWebSocketAndRemoveListeners(int code, String reason) {
        // Listeners are dropped even when no socket is open.
        listeners.clear();
        if (webSocket != null) {
            webSocket.close(code, reason);
            webSocket = null;
        }
    }

    private synchronized void onClosed(WebSocket socket) {
        // Only the socket still held is forgotten: a late callback from a socket that was already
        // closed here or replaced by a newer one leaves the current field alone.
        if (webSocket == socket) {
            webSocket = null;
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(String text) {
        Map<String, Object> message;
        try {
            // Text that does not parse into a map is logged and dropped, so one bad frame does not
            // reach any listener.
            message = ObjectMapperFactory.getObjectMapper().readValue(text, Map.class);
        } catch (Exception e) {
            Timber.w(e, "Ignoring web socket message that is not a JSON object");
            return;
        }
        Object signal = message.get("signal");
        Object params = message.get("params");
        // Missing or non-object params become an empty map, so a listener always receives a
        // non-null map.
        Map paramsMap = params instanceof Map ? (Map) params : Collections.emptyMap();
        for (AppWebSocketListener listener : listeners) {
            // Matching is by String equality, so a signal value that is not a string matches no
            // listener.
            if (listener.signal != null && listener.signal.equals(signal)) {
                try {
                    // A listener that throws is logged, and the remaining listeners for the same
                    // signal still receive the message.
                    listener.onSignalReceived(paramsMap);
                } catch (Exception e) {
                    Timber.e(e, "Web socket listener %s failed", listener.tag);
                }
            }
        }
    }

    private class SocketListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, String text) {
            dispatch(text);
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the server's close frame to finish the close handshake, then forgets this
            // socket.
            socket.close(NORMAL_CLOSURE, null);
            WebSocketManager.this.onClosed(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            Timber.w(t, "Web socket failed");
            // Forgets the failed socket so that a later openIfEnabled can connect again.
            WebSocketManager.this.onClosed(socket);
        }
    }

    /**
     * Receives the params of each message with its signal. Listeners are told apart by tag.
     */
    public static class AppWebSocketListener {
        final String tag;
        final String signal;

        public AppWebSocketListener(String tag, String signal) {
            this.tag = tag;
            this.signal = signal;
        }

        protected void onSignalReceived(Map params) {
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by tag alone, so re-adding a tag with a different signal replaces the
            // earlier registration.
            return o instanceof AppWebSocketListener && tag != null && tag.equals(((AppWebSocketListener) o).tag);
        }

        @Override
        public int hashCode() {
            return tag == null ? 0 : tag.hashCode();
        }
    }

    /**
     * The instance is created on the first getInstance call, and class initialization guarantees
     * there is only one.
     */
    private static final class Holder {
        static final WebSocketManager INSTANCE = new WebSocketManager();
    }
}
