/*
 * Wraps RhinoAsExecutor.doInitializeJsEngine as a VoidCallable task, so whatever it throws,
 * checked or not, leaves voidCall unchanged and unwrapped.
 */
package com.prirero.android.appscripts.rhino;

import com.prirero.android.utils.concurrent.VoidCallable;

public final class InitializeJsEngineCallable implements VoidCallable {

    private final RhinoAsExecutor executor;

    public InitializeJsEngineCallable(RhinoAsExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void voidCall() {
        try {
            executor.doInitializeJsEngine();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown without being
        // wrapped.
        throw (T) throwable;
    }
}
