/*
 * Stateless singleton for an absent cache entry: isNull is true, isString and isObject are false,
 * and each content accessor returns null. toString gives the simple class name.
 */
package com.prirero.android.appscripts.core.context.cache.cacheresult

object NullCacheResult : AsCacheResult {

    override fun isNull(): Boolean {
        return true
    }

    override fun isString(): Boolean {
        return false
    }

    override fun isObject(): Boolean {
        return false
    }

    override fun string(): Nothing? {
        return null
    }

    override fun `object`(): Nothing? {
        return null
    }

    override fun file(): Nothing? {
        return null
    }

    override fun binary(): Nothing? {
        return null
    }

    override fun uri(): Nothing? {
        return null
    }

    override fun toString(): String {
        return javaClass.simpleName
    }

}
