package com.prirero.android.dto.appscripts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.services.gcm.content.MessageInfo;

import java.io.Serializable;

/**
 * Result of the event's access-check app script, run before an activation is accepted. When the
 * status is not "ok", the response may carry the message (title and body) to show the user.
 */
public class AccessCheckInfo extends ScriptResultInfo<AccessCheckInfo.AccessCheckResult> {

    private static final long serialVersionUID = -3047218722302358013L;

    @Override
    protected TypeReference<AccessCheckResult> getResponseType() {
        return new TypeReference<AccessCheckResult>() {
        };
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AccessCheckResult implements Serializable {

        private static final long serialVersionUID = 7000983622232766401L;

        @JsonProperty("message")
        private MessageInfo messageInfo;

        public MessageInfo getMessageInfo() {
            return messageInfo;
        }
    }
}
