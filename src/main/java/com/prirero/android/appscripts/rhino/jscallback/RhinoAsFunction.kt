/*
 * Wraps a Rhino Function so core code can invoke it as a BaseAsFunction, reusing the Context and
 * scope captured when the wrapper was built.
 */
package com.prirero.android.appscripts.rhino.jscallback

import com.prirero.android.appscripts.core.jscallback.AsFunctionListener
import com.prirero.android.appscripts.core.jscallback.BaseAsFunction
import com.prirero.android.appscripts.rhino.RhinoJsEngine
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.ScriptableObject

open class RhinoAsFunction(
    private val functionToCall: Function?,
    private val initialContext: Context,
    private val initialScope: ScriptableObject
) : BaseAsFunction<Array<Any>>, AsFunctionListener {

    override fun callInner(params: Array<Any>): Any? {
        // The stored scope serves as both scope and this, and a null function yields null without
        // any call.
        return functionToCall?.call(initialContext, initialScope, initialScope, params)
    }

    override fun freeResources() {}

    override val jsEngine: RhinoJsEngine
        get() = RhinoJsEngine
}
