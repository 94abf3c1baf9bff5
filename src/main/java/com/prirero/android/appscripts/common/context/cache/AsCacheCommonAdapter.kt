/*
 * Exposes an AsCache to scripts by forwarding remove, get, put and cacheUri to the adaptee, which
 * createAdaptee builds fresh. Script callbacks arrive as the engine's function type F and pass
 * through toAsFunction before they reach the adaptee.
 */
package com.prirero.android.appscripts.common.context.cache

import com.prirero.android.appscripts.common.context.JsObjectCommonAdapter
import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.cache.AsCache
import com.prirero.android.appscripts.core.context.cache.cacheresult.AsCacheResult
import org.mozilla.javascript.annotations.JSFunction

@Suppress("UNCHECKED_CAST")
interface AsCacheCommonAdapter<F : Any> : JsObjectCommonAdapter<AsCache, F> {

    override fun createAdaptee(): AsCache = AsCache()

    @JSFunction
    fun remove(cacheKey: String?): Boolean = adaptee.remove(cacheKey)

    @JSFunction
    operator fun get(cacheKey: String?): JsObjectAdapter<AsCacheResult>? = adaptee[cacheKey]

    @JSFunction
    fun put(cacheKey: String?, dataToCache: Any?, callBackFunction: F?) = adaptee.put(cacheKey, dataToCache, toAsFunction(callBackFunction))

    fun cacheUri(cacheParams: Map<*, *>?, callBack: F?, onUpdateCallBack: F?) = adaptee.cacheUri(cacheParams, toAsFunction(callBack), toAsFunction(onUpdateCallBack))
}
