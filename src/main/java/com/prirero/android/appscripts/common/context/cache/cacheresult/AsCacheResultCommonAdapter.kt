/*
 * Lets scripts inspect a cache lookup result by forwarding type checks and value getters to an
 * AsCacheResult adaptee, which starts as the shared NullCacheResult until another result is
 * assigned.
 */
package com.prirero.android.appscripts.common.context.cache.cacheresult

import com.prirero.android.appscripts.common.context.JsObjectCommonAdapter
import com.prirero.android.appscripts.core.context.cache.cacheresult.AsCacheResult
import com.prirero.android.appscripts.core.context.cache.cacheresult.NullCacheResult
import org.mozilla.javascript.annotations.JSFunction

@Suppress("UNCHECKED_CAST")
interface AsCacheResultCommonAdapter<F : Any> : JsObjectCommonAdapter<AsCacheResult, F> {

    override fun createAdaptee(): AsCacheResult = NullCacheResult

    @JSFunction
    fun isNull(): Boolean = adaptee.isNull()

    @JSFunction
    fun isObject(): Boolean = adaptee.isObject()

    @JSFunction
    fun isString(): Boolean = adaptee.isString()

    /**
     * The three deprecated getters forward unchanged; binary and file are typed Void?, so they can
     * only ever return null.
     */
    @JSFunction
    @Deprecated("Legacy filesystem-related api are deprecated and will be removed")
    fun binary(): Void? = adaptee.binary()

    @JSFunction
    @Deprecated("Legacy filesystem-related api are deprecated and will be removed")
    fun file(): Void? = adaptee.file()

    @JSFunction
    @Deprecated("Legacy filesystem-related api are deprecated and will be removed")
    fun uri(): String? = adaptee.uri()

    @JSFunction
    fun string(): String? = adaptee.string()

    /**
     * The adaptee's value goes through jsEngine.wrapToJs, so scripts get the engine's wrapped form
     * rather than the raw JVM object.
     */
    @JSFunction
    fun `object`(): Any? = jsEngine.wrapToJs(adaptee.`object`())
}
