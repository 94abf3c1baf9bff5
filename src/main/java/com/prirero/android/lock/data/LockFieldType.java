package com.prirero.android.lock.data;

/**
 * The input fields of the lock screens an error can be shown on.
 */
public enum LockFieldType {
    OLD_PASSWORD,
    PASSWORD,
    CONFIRM_PASSWORD
}
