/*
 * Parses a server error body into its description and an optional numeric code. fromErrorResponse
 * never returns null. A null body, or one Jackson cannot read, yields the shared nullStateObject,
 * whose fields are both null. Callers therefore check isErrorCodePresent before using the code.
 */
package com.prirero.android.dto;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

/**
 * Server errors generally take the form:
 * "error":"Description",
 * "error_code":Integer;
 * <p/>
 * Generally the error provides more information and the code may be used for special processing.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class ServiceErrorInfo implements Serializable {

    private static final long serialVersionUID = 8864845309405215121L;

    /**
     * Returned for every null or unreadable body. Because this one instance is shared, a setter
     * call on it shows up in each later such result.
     */
    public static ServiceErrorInfo nullStateObject = new ServiceErrorInfo();

    protected String errorText = null;
    /**
     * Boxed so that a missing code stays null instead of defaulting to 0.
     */
    protected Integer errorCode = null;

    @JsonIgnore
    public boolean isErrorCodePresent() {
        return errorCode != null;
    }

    // Null will be used when error code is absent,
    // Not declared primitive type for that reason.
    @Nullable
    @JsonProperty("error_code")
    public Integer getErrorCode() {
        return errorCode;
    }

    /**
     * Takes an int and boxes it; afterwards isErrorCodePresent returns true.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @JsonProperty("error")
    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("errorCode", errorCode)
                .add("errorText", errorText)
                .toString();
    }

    @NonNull
    public static ServiceErrorInfo fromErrorResponse(@Nullable String responseBody) {
        if (responseBody == null) return nullStateObject;
        try {
            // For example {"error":"Bad token","error_code":401} gives errorText "Bad token" and
            // errorCode 401; a body without "error_code" leaves the code null.
            return ObjectMapperFactory.getObjectMapper()
                    .readValue(responseBody, ServiceErrorInfo.class);
        } catch (IOException ex) {
            // Jackson's parse and mapping errors are IOExceptions, so they land here, are logged,
            // and fall through to the null-state result.
            Timber.e(ex, "Unable to parse server error response");
        }
        return nullStateObject;
    }
}
