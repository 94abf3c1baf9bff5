/*
 * Exposes one cache result to Rhino scripts. Every @JSFunction method forwards to
 * AsCacheResultCommonAdapter and returns its answer unchanged, so a script sees exactly the
 * Boolean, object or string the adapter produces.
 */
package com.prirero.android.appscripts.rhino.context.cache.cacheresult

import com.prirero.android.appscripts.common.context.cache.cacheresult.AsCacheResultCommonAdapter
import com.prirero.android.appscripts.core.context.cache.cacheresult.AsCacheResult
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction

internal class RhinoAsCacheResult : AsCacheResultCommonAdapter<Function>, AsScriptableObject<AsCacheResult>() {

    @JSFunction("isString")
    override fun isString(): Boolean {
        return super.isString()
    }

    @JSFunction("isObject")
    override fun isObject(): Boolean {
        return super.isObject()
    }

    @JSFunction("isNull")
    override fun isNull(): Boolean {
        return super.isNull()
    }

    @JSFunction("object")
    override fun `object`(): Any? {
        // The backticks are needed because object is a Kotlin keyword, while the script-facing
        // name is plain object.
        return super.`object`()
    }

    @JSFunction("string")
    override fun string(): String? {
        return super.string()
    }

    /**
     * Although marked deprecated, it is still exposed to scripts under the name uri.
     */
    @Deprecated("Legacy filesystem-related api are deprecated and will be removed")
    @JSFunction("uri")
    override fun uri(): String? {
        return super.uri()
    }

    @Deprecated("Legacy filesystem-related api are deprecated and will be removed")
    @JSFunction("file")
    override fun file(): Void? {
        // Both file and binary are declared Void?, so the only value either can return to a script
        // is null.
        return super.file()
    }

    @Deprecated("Legacy filesystem-related api are deprecated and will be removed")
    @JSFunction("binary")
    override fun binary(): Void? {
        return super.binary()
    }

    override fun createAdaptee(): AsCacheResult {
        return super.createAdaptee()
    }

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    override lateinit var adaptee: AsCacheResult

    override fun jsConstructor() {}
}
