/*
 * Holds the user's lock code and fingerprint preference, mapped by Jackson to the JSON keys "code"
 * and "fingerprint" and also Java-serializable; the presenter compares the code with typed input
 * and clears the flag after a password login.
 */
package com.prirero.android.lock.data;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * LockData - Simple bean holding the user's lock code and fingerprint preference.
 */

public class LockData implements Serializable {
    @JsonProperty("code")
    private String lockPassword;

    @JsonProperty("fingerprint")
    private boolean useFingerprint;

    /**
     * Used by Jackson; lockPassword stays null until it is set or filled from JSON.
     */
    public LockData() {

    }

    public LockData(@NonNull String lockPassword,
                    @NonNull boolean useFingerprint) {
        this.lockPassword = Preconditions
                .checkNotNull(lockPassword, "lockPassword cannot be NULL!");
        this.useFingerprint = Preconditions
                .checkNotNull(useFingerprint, "useFingerprint cannot be NULL!");
    }

    /**
     * useFingerprint keeps its default of false.
     */
    public LockData(@NonNull String lockPassword) {
        this.lockPassword = Preconditions
                .checkNotNull(lockPassword, "lockPassword cannot be NULL!");
    }

    @NonNull
    public String getLockPassword() {
        return lockPassword;
    }

    public void setLockPassword(@NonNull String lockPassword) {
        this.lockPassword = Preconditions
                .checkNotNull(lockPassword, "lockPassword cannot be NULL!");
    }

    @NonNull
    public boolean useFingerprint() {
        return useFingerprint;
    }

    public void setUseFingerprint(@NonNull boolean useFingerprint) {
        this.useFingerprint = Preconditions
                .checkNotNull(useFingerprint, "UseFingerprint cannot be NULL!");
    }

    /**
     * Joins the code and the flag with ";", so code "1234" with the flag on gives "1234;true".
     */
    public String getStringRepresentation() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(lockPassword).append(";").append(useFingerprint);
        return stringBuilder.toString();
    }

}
