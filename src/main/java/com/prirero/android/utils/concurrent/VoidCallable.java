package com.prirero.android.utils.concurrent;

import java.util.concurrent.Callable;

/**
 * A Callable for work without a result: implementations write {@link #voidCall()}; call() runs it
 * and returns null.
 */
public interface VoidCallable extends Callable<Void> {

    void voidCall() throws Exception;

    @Override
    default Void call() throws Exception {
        voidCall();
        return null;
    }
}
