package com.prirero.android.utils.concurrent;

import java.util.concurrent.Callable;

/**
 * A Callable for work without a result: implementations write {@link #voidCall()}; call() runs it
 * and returns null. It extends the raw Callable so that it can be handed to executors as a
 * Callable&lt;Void&gt;.
 */
@SuppressWarnings("rawtypes")
public interface VoidCallable extends Callable {

    void voidCall() throws Exception;

    @Override
    default Object call() throws Exception {
        return VoidCallable$_CC.$default$call(this);
    }

    default Void call_2() throws Exception {
        return VoidCallable$_CC.$default$call_2(this);
    }
}
