package com.prirero.android.legalrequirements

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream

import kotlin.io.copyTo
import kotlin.io.use

/**
 * Both streams are closed even if copying throws, and an existing file is truncated and
 * overwritten.
 */
@Throws(FileNotFoundException::class)
internal fun File.copyInputStreamToFile(inputStream: InputStream) {
    inputStream.use { input ->
        FileOutputStream(this).use { fileOut ->
            input.copyTo(fileOut)
        }
    }
}
