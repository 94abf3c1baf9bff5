package com.prirero.android.appscripts.core;

import com.prirero.android.utils.concurrent.VoidCallable;
import com.prirero.android.utils.concurrent.VoidCallable$_CC;

public final class ShutdownExecutorServicesCallable implements VoidCallable {
    private final BaseAsExecutor executor;

    public ShutdownExecutorServicesCallable(BaseAsExecutor executor) {
      this.executor = executor;
    }

    @Override
    public Object call() throws Exception {
        return VoidCallable$_CC.$default$call(this);
    }

    @Override
    public Void call_2() throws Exception {
        return VoidCallable$_CC.$default$call_2(this);
    }

    @Override
    public final void voidCall() {
        try {
            BaseAsExecutor._lambda$shutdownExecutorServices$1(executor);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
