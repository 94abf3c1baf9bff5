/*
 * Holds the JSON-bound configuration of a conversation or new-message screen. This covers
 * recipients as raw maps, the message text, chat name and admin ids. It also covers nested screen
 * definitions for details and the participant list, and optional script hooks grouped in
 * MessageActions. ConversationDetails and ParticipantDetails are separate serializable models for
 * a participants array and its entries. Jackson fills them from the snake_case keys their
 * annotations name.
 */
package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.AppScriptInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageNavDoc extends SearchOnDemandNavDoc {
    private static final long serialVersionUID = -524866782034644788L;
    @JsonProperty("recipients")
    private List<Map<String, Object>> recipients;
    @JsonProperty("message")
    private String message;
    @JsonProperty("actions")
    private MessageActions actions;
    @JsonProperty("chat_name")
    private String chatName;
    /**
     * Initialised empty so that getAdminPidList returns a list when the JSON omits admins.
     */
    @JsonProperty("admins")
    private List<String> adminPidList = new ArrayList<>();
    /**
     * Typed as NavDoc, so Jackson picks each nested object's subclass from its own navtype,
     * exactly as for a top-level screen; an unknown navtype gives a plain NavDoc.
     */
    @JsonProperty("details")
    private NavDoc details;
    @JsonProperty("participants_list")
    private NavDoc participantList;

    public List<Map<String, Object>> getRecipients() {
        return recipients;
    }

    public String getMessage() {
        return message;
    }

    public MessageActions getActions() {
        // A missing actions object yields a new, empty MessageActions on every call. Callers can
        // chain getters without a null check, and each hook then returns null.
        return actions != null ? actions : new MessageActions();
    }

    public String getChatName() {
        return chatName;
    }

    public void setChatName(String chatName) {
        this.chatName = chatName;
    }

    public List<String> getAdminPidList() {
        return adminPidList;
    }

    public NavDoc getDetails() {
        return details;
    }

    public NavDoc getParticipantList() {
        return participantList;
    }

    /**
     * Each field is an optional AppScriptInfo hook for one chat event, read from the actions
     * object; a hook stays null when its key is absent.
     */
    public static class MessageActions implements Serializable {
        private static final long serialVersionUID = 7776383878912372938L;
        @JsonProperty("send_button")
        private AppScriptInfo sendButton;
        @JsonProperty("finished_sending_message")
        private AppScriptInfo onMessageSent;
        @JsonProperty("mark_message_as_read")
        private AppScriptInfo markMessageAsRead;
        @JsonProperty("person_icon")
        private AppScriptInfo personIcon;
        @JsonProperty("participant_interactions")
        private AppScriptInfo participantInteractions;
        @JsonProperty("rename_chatroom")
        private AppScriptInfo renameChatRoom;
        public AppScriptInfo getSendButton() {
            return sendButton;
        }

        public AppScriptInfo getOnMessageSent() {
            return onMessageSent;
        }

        public AppScriptInfo getMarkMessageAsRead() {
            return markMessageAsRead;
        }

        public AppScriptInfo getPersonIcon() {
            return personIcon;
        }

        public AppScriptInfo getParticipantInteractions() {
            return participantInteractions;
        }

        public AppScriptInfo getRenameChatRoom() {
            return renameChatRoom;
        }

    }

    /**
     * Wraps a participants array; the list stays null when the key is missing.
     */
    public static class ConversationDetails implements Serializable {
        private static final long serialVersionUID = 1502287368002449011L;

        @JsonProperty("participants")
        List<ParticipantDetails> participants;

        public List<ParticipantDetails> getParticipants() {
            return participants;
        }
    }

    /**
     * One participant entry; any field whose key is absent stays null.
     */
    public static class ParticipantDetails implements Serializable {
        private static final long serialVersionUID = 7047884139610021433L;
        @JsonProperty("full_name")
        private String fullName;
        @JsonProperty("description")
        private String description;
        @JsonProperty("id")
        private String id;
        @JsonProperty("image_url")
        private String imageUrl;

        public String getId() {
            return id;
        }

        public String getFullName() {
            return fullName;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
