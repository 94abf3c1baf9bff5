package com.prirero.android.utils.function;

/** A callback without arguments or result that may throw. */
public interface ThrowingCallback {
    void call() throws Exception;
}
