package com.prirero.android.dto.appscripts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.MoreObjects;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.Serializable;

/**
 * Fields are hidden from Jackson, so "status" and "response" only arrive through the annotated
 * setters below, which convert them.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class ScriptResultInfo<T> implements Serializable {

    private static final long serialVersionUID = -8801816211557911224L;
    protected static final String TAG = ScriptResultInfo.class.getSimpleName();

    private ScriptResultStatus scriptResultStatus;
    private T scriptResult;

    // In case the setter fails to convert raw script result -> to scriptResult,
    // object as raw script result will be stored for later use
    private Object scriptRawResultObj;

    public enum ScriptResultStatus {

        ERROR("error"),
        SUCCESSFUL("ok"),
        UNDEFINED(""),
        ;

        private final String statusString;

        ScriptResultStatus(String status) {
            this.statusString = status;
        }

        /**
         * Matching is exact and case-sensitive. Null or any unrecognised value yields UNDEFINED,
         * never null.
         */
        public static ScriptResultStatus fromString(String status) {
            for (ScriptResultStatus resultStatus : values()) {
                if (resultStatus.statusString.equals(status)) {
                    return resultStatus;
                }
            }
            return UNDEFINED;
        }
    }

    public ScriptResultStatus getScriptResultStatus() {
        return scriptResultStatus;
    }

    public T getScriptResult() {
        return scriptResult;
    }

    @JsonProperty("status")
    @SuppressWarnings("unused")
    void setScriptResultStatus(String status) {
        this.scriptResultStatus = ScriptResultStatus.fromString(status);
    }

    @JsonProperty("response")
    @SuppressWarnings("unused")
    void setScriptResult(Object rawScriptResultObj) {

        // Null and plain strings are kept raw and scriptResult stays null, so hasResultData()
        // reports false for them.
        if (rawScriptResultObj == null || rawScriptResultObj instanceof String) {
            scriptRawResultObj = rawScriptResultObj;
            return;
        }

        // getResponseType() is called from deserialisation, so subclasses must answer it without
        // relying on their own fields being set.
        try {
            scriptResult = ObjectMapperFactory.getObjectMapper().convertValue(rawScriptResultObj, getResponseType());
        } catch (IllegalArgumentException e) {
            this.scriptRawResultObj = rawScriptResultObj;
        }
    }

    /**
     * Do we have actual processed result data?
     * @return Query success flag
     */
    public boolean hasResultData() {
        // Because we can have default String return object before our data mapper or the data it self
        // we will check also if we converted result into scriptResult class
        return (scriptRawResultObj == null) && (scriptResult != null);
    }

    /**
     * This has to be checked in the case where scriptRawResultObj was not possible to map into known type and was
     * stored as Object for later use instead.
     * @return Raw object of script result
     */
    public Object getScriptRawResultObj() {
        return scriptRawResultObj;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("scriptResultStatus", scriptResultStatus)
                .add("scriptResult", scriptResult)
                .add("scriptRawResultObj", scriptRawResultObj)
                .omitNullValues()
                .toString();
    }

    /**
     * Each implementation knows its own response data type
     * @return response data type
     */
    protected abstract TypeReference<T> getResponseType();
}
