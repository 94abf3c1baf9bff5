package com.prirero.android.appscripts.core.context.cache.cacheresult

import com.prirero.android.appscripts.core.context.JsObjectSelfAdapter

/**
 * A value read from an app scripts cache, as a script sees it: null, a string or a parsed object.
 */
interface AsCacheResult : JsObjectSelfAdapter {

    fun isNull(): Boolean

    fun isString(): Boolean

    fun isObject(): Boolean

    fun string(): String?

    fun `object`(): Any?

    @Deprecated("Legacy filesystem-related api are deprecated and will be removed")
    fun uri(): String?

    @Deprecated("Legacy filesystem-related api are deprecated and will be removed")
    fun file(): Void?

    @Deprecated("Legacy filesystem-related api are deprecated and will be removed")
    fun binary(): Void?
}
