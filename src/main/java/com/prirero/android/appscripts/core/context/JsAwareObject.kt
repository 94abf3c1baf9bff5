/*
 * Base class that gives subclasses the shared JsEngine and small helpers built on it: wrapping an
 * error message in a one-entry map, testing for null or the engine's undefined value, and turning
 * callbacks and listeners into their pending forms. The engine is fetched from
 * JsEngine.getInstance() on each access instead of being held in a field.
 */
package com.prirero.android.appscripts.core.context

import androidx.annotation.VisibleForTesting
import com.google.common.collect.ImmutableMap
import com.prirero.android.appscripts.core.JsEngine
import com.prirero.android.appscripts.core.jscallback.AsFunction
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingListener

open class JsAwareObject : JsThreadsAwareObject(), JsObjectSelfAdapter {

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    val jsEngine: JsEngine<Any, *>
        get() = JsEngine.getInstance()

    protected fun toErrorMap(errorMsg: String): ImmutableMap<String, String> {
        return ImmutableMap.of("message", errorMsg)
    }

    protected fun isNullOrUndefined(objectFromJS: Any?): Boolean {
        return objectFromJS == null || jsEngine.isUndefined(objectFromJS)
    }

    protected fun toPendingFunction(callBack: AsFunction): AsPendingFunction {
        return jsEngine.toPendingFunction(callBack)
    }

    protected fun toPendingListener(listener: AsFunctionListener): AsPendingListener {
        return jsEngine.toPendingListener(listener)
    }

}
