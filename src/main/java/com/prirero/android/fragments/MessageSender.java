/*
 * A mixin interface that gives a messaging screen its send flow. Implementers supply the nav doc,
 * the view, the conversation id, the previous message id and a participant map from person id to
 * display name, and they receive UI-thread callbacks. sendMessage trims the user input, drops
 * empty input, builds the message data, and calls onMessageDispatching on the main thread. It then
 * dispatches on an io thread, either through the send-button app script or by writing a
 * legacy-format document to the event database and flushing upstream replication. The flow ends in
 * onMessageDispatched or notifyMessageSendError.
 */
package com.prirero.android.fragments;

import android.annotation.TargetApi;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.ui.views.MessagingView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.N)
public interface MessageSender {

    @NonNull
    default PrireRoEvent getActiveEvent() {
        return PrireRoApplication.getInstance().getActiveEvent();
    }

    @NonNull
    default String getActivePersonId() {
        return getActiveEvent().getActivatedPerson().getId();
    }

    MessageNavDoc getNavDoc();
    MessagingView getNavView();
    String getConversationId();
    String getPreviousMessageId();
    /**
     * Keys are person ids and values are display names, as getSender and getRecipientNames read
     * them.
     */
    Map<String,String> getAllParticipants();

    @NonNull
    default Map<String, Object> getMessageData(String conversationId, String messageBody) {
        Map<String, Object> messageData = new HashMap<>();
        messageData.put("conversation_id", conversationId);
        messageData.put("body", messageBody);
        messageData.put("participants", getAllParticipants());
        // A fresh document id is generated for each message built.
        messageData.put("_id", PrireRoDatabase.generateDocumentId());
        messageData.put("previous_message_id", getPreviousMessageId());
        return messageData;
    }

    default void sendMessage() {
        // Captured before the asynchronous chain, so the message keeps the conversation id that
        // was current when send was pressed.
        String initialConversationId = getConversationId();

        // The input is read on the calling thread. Null becomes an empty string, and
        // whitespace-only input is filtered to an empty result, so neither the success nor the
        // error callback runs.
        Single.just(Strings.nullToEmpty(getNavView().getUserInputForSending()).trim())
                .subscribeOn(Schedulers.computation())
                .filter(s -> !s.isEmpty())
                .map(messageBody -> getMessageData(initialConversationId, messageBody))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onMessageDispatching)
                .observeOn(Schedulers.io())
                .map(this::dispatchMessage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMessageDispatched, e -> getNavView().notifyMessageSendError(e));
    }

    @NonNull
    default String getSender() {
        Map<String, String> participants = getAllParticipants();
        String activePersonId = getActivePersonId();
        // Returns an empty string when the active person is not among the participants.
        return Strings.nullToEmpty(participants.get(activePersonId));
    }

    default void addLegacyData(Map<String, Object> messageData) {
        messageData.put("fp_owner", getActivePersonId());
        // Milliseconds are truncated to whole seconds; for example, 12_345_678 ms becomes 12_345.
        messageData.put("timestamp", System.currentTimeMillis() / 1000);
        messageData.put("fp_tenants", getTenantList());
        messageData.put("recipients", getRecipientNames());
        messageData.put("sender", getSender());
        messageData.put("type", "conversationmessage");
        messageData.put("fp_type", "mail");
        messageData.put("fp_repl", "unsafe");
    }

    @NonNull
    default List<String> getRecipientNames() {
        final String senderId = getActivePersonId();

        // Recipients are the names of all participants except the active person.
        return Stream.of(getAllParticipants().entrySet())
                .filter(entry -> !senderId.equals(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    @NonNull
    default List<String> getTenantList() {
        // Tenants are every participant id, including the sender's, unlike the recipient list.
        return ImmutableList.copyOf(getAllParticipants().keySet());
    }


    /**
     * Runs outside of UI thread
     */
    @WorkerThread
    @NonNull
    default Map<String, Object> dispatchMessage(@NonNull Map<String, Object> messageData) throws IOException {
        AppScriptInfo scriptInfo = getNavDoc().getActions().getSendButton();
        // With a send-button script, the script's result is converted into a new map that replaces
        // messageData, and the legacy fields are not added.
        if (scriptInfo != null) {
            try {
                Object result = AsExecutor.getInstance().runScriptSynchronously(scriptInfo, "message", messageData);
                return new HashMap<>(CouchTyper.toMap(result));
            } catch (Throwable e) {
                // Any failure in the script, including Errors, is wrapped as an IOException and
                // reaches notifyMessageSendError on the main thread.
                throw new IOException("Unable to send message: js is failed.", e);
            }
        } else {
            // The legacy path changes the passed map in place and returns that same map after
            // storing it.
            addLegacyData(messageData);
            getActiveEvent().getEventDatabase().create(messageData);
            // Ensure messages are delivered to backend asap:
            ServiceManager.getInstance().flushReplication(ReplStreamType.UPSTREAM);
            return messageData;
        }
    }

    @UiThread
    void onMessageDispatching(Map<String, Object> messageData);

    @UiThread
    void onMessageDispatched(Map<String, Object> messageData);

}
