/*
 * Wraps RhinoAsExecutor.doClearContext as a VoidCallable task, so whatever it throws, checked or
 * not, leaves voidCall unchanged and unwrapped.
 */
package com.prirero.android.appscripts.rhino;

import com.prirero.android.utils.concurrent.VoidCallable;

public final class ClearContextCallable implements VoidCallable {

    private final RhinoAsExecutor executor;

    public ClearContextCallable(RhinoAsExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void voidCall() {
        try {
            executor.doClearContext();
        } catch (Throwable throwable) {
            // sneakyThrow never returns; writing throw here only tells the compiler that this path
            // ends.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
