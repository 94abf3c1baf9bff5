/*
 * Wraps one call to BaseAsExecutor.executeFunctionOnEventLoopWithSuppliedArgs as a VoidCallable.
 * It keeps the executor, argument supplier, scheduled service and function passed to the
 * constructor, so another thread can run the call later. Anything the call throws, checked or not,
 * leaves voidCall unchanged through rethrow.
 */
package com.prirero.android.appscripts.core;

import com.annimon.stream.function.Supplier;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.utils.concurrent.VoidCallable;

import java.util.concurrent.ScheduledExecutorService;

public final class ExecuteAppScriptsWorkerCallable implements VoidCallable {
    private final BaseAsExecutor executor;
    
    private final Supplier supplier;
    
    private final ScheduledExecutorService service;
    
    private final AsFunction function;

    public ExecuteAppScriptsWorkerCallable(BaseAsExecutor executor, Supplier supplier,
        ScheduledExecutorService service, AsFunction function) {
        this.executor = executor;
        this.supplier = supplier;
        this.service = service;
        this.function = function;
    }

    @Override
    public final void voidCall() {
        try {
            BaseAsExecutor.executeFunctionOnEventLoopWithSuppliedArgs(executor, supplier, service, function);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the same Throwable object is thrown; the
        // RuntimeException return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
