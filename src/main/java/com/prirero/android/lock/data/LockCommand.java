package com.prirero.android.lock.data;

/**
 * Commands a lock manager understands: show the screen that sets a new code, or show the lock.
 */
public enum LockCommand {
    SHOW_SET_LOCK,
    SHOW_LOCK
}
