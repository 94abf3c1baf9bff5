package com.prirero.android.utils.function;

/** A callback without arguments or result. */
public interface Callback {
    void call();
}
