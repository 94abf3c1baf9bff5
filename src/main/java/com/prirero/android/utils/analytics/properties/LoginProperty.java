/*
 * Holds a login outcome for analytics: a State whose id string is what gets reported, the
 * activation type and an optional error code. The Mixpanel service reads the type and state ids
 * and adds the error code only when it is non-null.
 */
package com.prirero.android.utils.analytics.properties;

import com.prirero.android.models.ActivationInfo;

public class LoginProperty extends EventProperty implements AnalyticEventProperty {
    public enum State {
        Ok("ok"),
        Ko("ko"),
        Unknown("unknown");

        public String id;

        State(String _id) {
            id = _id;
        }


        /**
         * Compares ids exactly and case-sensitively. A null, unmatched or differently cased input
         * falls back to Unknown instead of throwing.
         */
        public static State fromString(String _id){
            for(State currentState : values()) {
                if (currentState.id.equals(_id)) {
                    return currentState;
                }
            }
            return Unknown;
        }

    }

    private State state;
    private ActivationInfo.Type type;
    private Integer errorCode;

    public static final String STATE_PROPERTY = "state";
    public static final String TYPE_PROPERTY = "type";
    public static final String ERROR_CODE_PROPERTY = "error_code";

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public ActivationInfo.Type getType() {
        return type;
    }

    public void setType(ActivationInfo.Type type) {
        this.type = type;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }
}
