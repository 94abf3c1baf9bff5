package com.prirero.android.lock.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Lock policy type, read from the "lock_type" setting: a numeric PIN or a free text password.
 */
public enum LockType {
    PIN("pin"),
    PASSWORD("password");

    private final String value;

    LockType(String value) {
        this.value = value;
    }

    /**
     * Matches the setting value, ignoring case. An unknown or missing value gives PASSWORD, the
     * text keyboard.
     */
    @NonNull
    public static LockType fromString(@Nullable String lockType) {
        if (lockType != null) {
            for (LockType type : values()) {
                if (type.value.equalsIgnoreCase(lockType.trim())) {
                    return type;
                }
            }
        }
        return PASSWORD;
    }
}
