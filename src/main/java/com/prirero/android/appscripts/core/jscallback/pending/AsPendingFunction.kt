package com.prirero.android.appscripts.core.jscallback.pending

import com.google.common.base.MoreObjects
import com.prirero.android.appscripts.core.AsExecutor
import com.prirero.android.appscripts.core.jscallback.AsFunction
import java.util.concurrent.ScheduledExecutorService

/**
 * A script callback bound to the event loop it was created on: trigger may be called from any
 * thread, and the function then runs on that loop (skipped when the loop was shut down meanwhile).
 */
open class AsPendingFunction(
    private val asFunctionToCallBack: AsFunction,
    private val initialExecutorService: ScheduledExecutorService
) {

    open fun trigger(vararg args: Any?) {
        val callArgs: Array<Any?> = arrayOf(*args)
        AsExecutor.getInstance().executeFunctionOnEventLoop(initialExecutorService, asFunctionToCallBack, callArgs)
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("function", asFunctionToCallBack)
            .toString()
    }
}
