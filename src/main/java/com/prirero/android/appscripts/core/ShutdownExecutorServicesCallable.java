/*
 * Counterpart of the initialize callable: voidCall calls
 * BaseAsExecutor.unbindEventLoopFromCurrentThread on the thread that runs it. Any checked
 * exception escapes undeclared through rethrow.
 */
package com.prirero.android.appscripts.core;

import com.prirero.android.utils.concurrent.VoidCallable;

public final class ShutdownExecutorServicesCallable implements VoidCallable {
    private final BaseAsExecutor executor;

    public ShutdownExecutorServicesCallable(BaseAsExecutor executor) {
      this.executor = executor;
    }

    @Override
    public final void voidCall() {
        try {
            BaseAsExecutor.unbindEventLoopFromCurrentThread(executor);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
