/*
 * Pairs a language with the URL of its PDF; both fields default to empty.
 */
package com.prirero.android.legalrequirements.data

import java.io.Serializable

data class CachedLegalPdfLink(
        val language: String = "",
        val pdfUrl: String = ""
) : Serializable
