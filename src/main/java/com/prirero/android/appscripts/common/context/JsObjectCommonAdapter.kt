package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.JsEngine
import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.jscallback.AsFunction
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener

/**
 * Engine-neutral part of a script adapter: A is the adaptee type, F the engine's function type.
 * The engine's adapter base class (e.g. AsScriptableObject) supplies the members declared here.
 */
interface JsObjectCommonAdapter<A, F> : JsObjectAdapter<A> {

    val jsEngine: JsEngine<*, *>

    /**
     * Creates the object this adapter wraps.
     */
    fun createAdaptee(): A

    fun toAsFunction(callBackFunction: F?): AsFunction

    fun toAsFunctionListener(callBackFunction: F?): AsFunctionListener

    /**
     * For a callback read from a property of a JS object, where the engine hands it over untyped.
     */
    fun toAsFunctionWhenReadFromJsObject(callBackFuncFromJsObject: Any?): AsFunction
}
