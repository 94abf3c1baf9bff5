/*
 * Cache result backed by a file on disk. readAsString returns the whole file decoded as UTF-8, and
 * readAsObject parses it with the inherited objectMapper. Instances come only from from, which
 * returns the shared NullCacheResult when FileHelper.isValid rejects the file.
 */
package com.prirero.android.appscripts.core.context.cache.cacheresult

import com.google.common.base.Charsets
import com.google.common.io.Files
import com.prirero.android.helpers.FileHelper
import java.io.File
import java.io.IOException

class DiskCacheResult private constructor(cachedFile: File) : SingleParseCacheResult<File>(cachedFile, "file-based-cache") {

    @Throws(IOException::class)
    override fun readAsString(): String {
        return Files.toString(cacheSource, Charsets.UTF_8)
    }

    @Throws(IOException::class)
    override fun readAsObject(): Any {
        return objectMapper.readValue(cacheSource, Any::class.java)
    }

    override fun isNull(): Boolean {
        // False for every constructed instance, because from hands out NullCacheResult itself for
        // invalid files and never wraps them.
        return this === emptyCacheResult
    }

    override fun toString(): String {
        return "DiskCacheResult: " + cacheSource.toString()
    }

    companion object {

        val emptyCacheResult: AsCacheResult = NullCacheResult

        fun from(cachedFile: File): AsCacheResult {
            if (FileHelper.isValid(cachedFile)) {
                return DiskCacheResult(cachedFile)
            } else {
                return emptyCacheResult
            }
        }
    }
}
