/*
 * Wraps an AsNode adaptee for Rhino scripts. Event-listener and request calls pass the raw Rhino
 * Function to AsNodeCommonAdapter, and three getters expose read-only properties.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsNodeCommonAdapter
import com.prirero.android.appscripts.core.context.AsNode
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

class RhinoAsNode : AsScriptableObject<AsNode>(), AsNodeCommonAdapter<Function> {

    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun addEventListener(event: String?, function: Function?): String? {
        return super.addEventListener(event, function)
    }
    
    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun removeEventListener(eventID: String?) {
        super.removeEventListener(eventID)
    }

    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun removeAllEventListeners() {
        super.removeAllEventListeners()
    }

    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun request(requestParams: Any?, function: Function?) {
        super.request(requestParams, function)
    }

    /**
     * Rhino drops get and lowercases the next letter, so these three functions surface as the
     * script properties url, uuid and dbUrl.
     */
    @Suppress("NOTHING_TO_INLINE")
    @JSGetter
    override fun getUrl() = super.getUrl()

    @Suppress("NOTHING_TO_INLINE")
    @JSGetter
    override fun getUuid() = super.getUuid()

    @Suppress("NOTHING_TO_INLINE")
    @JSGetter
    override fun getDbUrl() = super.getDbUrl()

    /**
     * The adaptee comes from the inherited createAdaptee.
     */
    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}
}
