/*
 * Cache result whose content comes from an RxJava Single, either supplied directly or read from
 * the RxCache.Scripts provider for a key. Each read blocks on the Single with blockingGet, so it
 * holds the caller's thread until the source emits, and each call subscribes again. A missing
 * entry, signalled by RxCacheException, makes the readers return null and isNull return true,
 * while a CompositeException is swallowed only when one of its parts is an RxCacheException.
 */
package com.prirero.android.appscripts.core.context.cache.cacheresult

import com.fasterxml.jackson.core.JsonProcessingException
import com.prirero.android.functions.RxCache
import io.reactivex.Single
import io.reactivex.exceptions.CompositeException
import io.rx_cache2.RxCacheException
import java.io.IOException
import timber.log.Timber

class RxCacheResult private constructor(cacheSource: Single<*>, cacheKeyForDebug: String) : SingleParseCacheResult<Single<*>>(cacheSource, cacheKeyForDebug), AsCacheResult {

    /**
     * Reads from the script cache provider for the key, which also serves as the debug label.
     */
    private constructor(cacheKey: String) :
            this(RxCache.Scripts.getCacheProvider<Any>(cacheKey).read(), cacheKey)

    @Throws(JsonProcessingException::class)
    override fun readAsString(): String? {
        try {
            val r = cacheSource.blockingGet()
            if (r is String) return r
            // Non-string values are serialized to JSON text with the inherited objectMapper.
            return objectMapper.writeValueAsString(r)
        } catch (ignored: RxCacheException) {
            return null
        } catch (ce: CompositeException) {
            return handleCompositeException(ce)
        }

    }

    // Logs and swallows the error only when it wraps an RxCacheException; otherwise rethrows it.
    private fun <T> handleCompositeException(ce: CompositeException): T? {

        // Compares exact classes, so a subclass of RxCacheException inside the composite does not
        // count as a match.
        val kinds = ce.exceptions.map { e -> e::class }

        if (kinds.none { k -> k == RxCacheException::class }) {
            throw ce
        }

        Timber.e(ce)
        return null
    }

    @Throws(IOException::class)
    override fun readAsObject(): Any? {
        try {
            val fromCache = cacheSource.blockingGet()
            if (fromCache is String) {
                return objectMapper.convertValue(fromCache, Any::class.java)
            } else {
                return fromCache
            }
        } catch (ignored: RxCacheException) {
            return null
        } catch (e: IllegalArgumentException) {
            // Jackson's convertValue reports conversion failures as IllegalArgumentException; they
            // are rewrapped to match the declared IOException.
            throw IOException(e)
        } catch (ce: CompositeException) {
            return handleCompositeException(ce)
        }

    }

    override fun isNull(): Boolean {
        try {
            // Only RxCacheException is caught here; other errors, including CompositeException,
            // propagate to the caller.
            return cacheSource.blockingGet() == null
        } catch (ignored: RxCacheException) {
            return true
        }

    }

    companion object {

        fun from(cacheKey: String): RxCacheResult {
            return RxCacheResult(cacheKey)
        }

        fun from(cacheSource: Single<*>, cacheKeyForDebug: String): RxCacheResult {
            return RxCacheResult(cacheSource, cacheKeyForDebug)
        }
    }
}
