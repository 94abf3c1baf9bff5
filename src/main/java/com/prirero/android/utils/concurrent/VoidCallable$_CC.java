package com.prirero.android.utils.concurrent;

/**
 * The bodies of VoidCallable's default methods, for classes that spell the calls out themselves.
 */
public final class VoidCallable$_CC {

    private VoidCallable$_CC() {
    }

    public static Object $default$call(VoidCallable callable) throws Exception {
        return $default$call_2(callable);
    }

    public static Void $default$call_2(VoidCallable callable) throws Exception {
        callable.voidCall();
        return null;
    }
}
