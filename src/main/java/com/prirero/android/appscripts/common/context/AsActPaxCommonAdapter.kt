/*
 * Exposes an AsActPax to scripts. createAdaptee builds a fresh AsActPax with no arguments, and
 * every member forwards to adaptee. The two value readers, get and toObject, pass their results
 * through jsEngine.wrapToJs before returning them.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsActPax
import org.mozilla.javascript.annotations.JSFunction

interface AsActPaxCommonAdapter<F> : JsObjectCommonAdapter<AsActPax, F> {
    override fun createAdaptee(): AsActPax {
        return AsActPax()
    }

    @JSFunction
    fun get(prop: String?): Any? {
        val value = adaptee.get(prop)
        return jsEngine.wrapToJs(value)
    }

    @JSFunction
    fun toObject(): Any? {
        val map = adaptee.toObject()
        return jsEngine.wrapToJs(map)
    }

    @JSFunction
    fun addEventListener(event: String?, function: F?): String? {
        // The callback is converted with toAsFunctionListener, not toAsFunction. The returned
        // string is passed back unchanged; removeEventListener takes a listener id string.
        return adaptee.addEventListener(event, (toAsFunctionListener(function)))
    }

    @JSFunction
    fun removeEventListener(listenerId: String?) {
        adaptee.removeEventListener(listenerId)
    }

    @JSFunction
    fun removeAllEventListeners() {
        adaptee.removeAllEventListeners()
    }
}
