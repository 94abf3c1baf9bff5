/*
 * Makes the AsCache store reachable from Rhino scripts: each @JSFunction method forwards to
 * AsCacheCommonAdapter and returns its result unchanged, with lookups coming back as
 * JsObjectAdapter<AsCacheResult>.
 */
package com.prirero.android.appscripts.rhino.context.cache

import com.prirero.android.appscripts.common.context.cache.AsCacheCommonAdapter
import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.cache.AsCache
import com.prirero.android.appscripts.core.context.cache.cacheresult.AsCacheResult
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction

internal class RhinoAsCache : AsCacheCommonAdapter<Function>, AsScriptableObject<AsCache>() {

    @JSFunction("cacheUri")
    fun cacheUri(params: NativeObject?, cb: Function?, onUpdateCb: Function?) {
        // Not an override: params is Rhino's NativeObject, and both callbacks are nullable Rhino
        // Functions handed on untouched.
        super.cacheUri(params, cb, onUpdateCb)
    }

    @JSFunction("get")
    override fun get(key: String?): JsObjectAdapter<AsCacheResult>? {
        // Explicit super qualifiers on get and put pick the adapter's implementations among the
        // class's supertypes.
        return super<AsCacheCommonAdapter>.get(key)
    }

    @JSFunction("put")
    override fun put(key: String?, value: Any?, expires: Function?) {
        super<AsCacheCommonAdapter>.put(key, value, expires)
    }

    @JSFunction("remove")
    override fun remove(key: String?): Boolean {
        return super.remove(key)
    }

    override fun createAdaptee(): AsCache {
        return super.createAdaptee()
    }

    override fun jsConstructor() {}
}
