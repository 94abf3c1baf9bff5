package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsNodeCommonAdapter
import com.prirero.android.appscripts.core.context.AsNode
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

/**
 * Script-facing node object; every member only forwards to the AsNodeCommonAdapter default.
 */
class RhinoAsNode : AsScriptableObject<AsNode>(), AsNodeCommonAdapter<Function> {

    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun addEventListener(s: String?, function: Function?): String? {
        return super.addEventListener(s, function)
    }
    
    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun removeEventListener(s: String?) {
        super.removeEventListener(s)
    }

    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun removeAllEventListeners() {
        super.removeAllEventListeners()
    }

    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun request(o: Any?, function: Function?) {
        super.request(o, function)
    }

    @Suppress("NOTHING_TO_INLINE")
    @JSGetter
    override fun getUrl() = super.getUrl()

    @Suppress("NOTHING_TO_INLINE")
    @JSGetter
    override fun getUuid() = super.getUuid()

    @Suppress("NOTHING_TO_INLINE")
    @JSGetter
    override fun getDbUrl() = super.getDbUrl()

    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}
}
