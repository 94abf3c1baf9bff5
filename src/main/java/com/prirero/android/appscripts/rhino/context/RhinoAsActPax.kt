/*
 * Exposes an AsActPax to Rhino scripts. Each annotated method is published to JavaScript and
 * forwards unchanged to the default implementation in AsActPaxCommonAdapter, with Rhino's Function
 * as the callback type.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsActPaxCommonAdapter
import com.prirero.android.appscripts.core.context.AsActPax
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction

class RhinoAsActPax : AsScriptableObject<AsActPax>(), AsActPaxCommonAdapter<Function> {
    @JSFunction
    override fun get(key: String?): Any? = super<AsActPaxCommonAdapter>.get(key)

    @JSFunction
    override fun toObject(): Any? = super.toObject()

    @JSFunction
    override fun addEventListener(eventName: String?, callBackFunction: Function?): String? = super.addEventListener(eventName, callBackFunction)

    @JSFunction
    override fun removeEventListener(asListenerId: String?) = super.removeEventListener(asListenerId)

    @JSFunction
    override fun removeAllEventListeners() = super.removeAllEventListeners()

    override fun createAdaptee() = super.createAdaptee()

    /**
     * Empty, so constructing the object from script adds no setup of its own.
     */
    override fun jsConstructor() {}

}
