package com.prirero.android.appscripts.core.jscallback

import com.prirero.android.appscripts.core.JsEngine

/**
 * Engine-side base of script functions: the Java arguments are wrapped for the engine (A is the
 * engine's argument list type) and handed to callInner.
 */
interface BaseAsFunction<A> : AsFunctionWithResources {

    val jsEngine: JsEngine<*, A>

    fun callInner(params: A): Any?

    override fun call(vararg args: Any?): Any? {
        return callInner(jsEngine.wrapArgsToJs(*args))
    }

    override fun freeResources()
}
