/*
 * Wraps BaseAsExecutor.bindEventLoopToCurrentThread as a VoidCallable, so the executor's event
 * loop is bound, together with the given scheduled executor, to whichever thread runs voidCall.
 * Any Throwable, checked or not, passes through rethrow unchanged.
 */
package com.prirero.android.appscripts.core;

import com.prirero.android.utils.concurrent.VoidCallable;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class InitializeExecutorServicesCallable implements VoidCallable {
    private final BaseAsExecutor executor;
    
    private final ScheduledThreadPoolExecutor scheduledExecutor;

    public InitializeExecutorServicesCallable(final BaseAsExecutor executor,
        final ScheduledThreadPoolExecutor scheduledExecutor) {
        this.executor = executor;
        this.scheduledExecutor = scheduledExecutor;
    }

    @Override
    public final void voidCall() {
        try {
            BaseAsExecutor.bindEventLoopToCurrentThread(executor, scheduledExecutor);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked, erased cast rethrows the same Throwable without declaring checked
        // exceptions.
        throw (T) thrown;
    }
}
