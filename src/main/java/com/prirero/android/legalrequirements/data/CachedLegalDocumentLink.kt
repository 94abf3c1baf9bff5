/*
 * Groups a document URL with its cached HTML translations, one entry per language.
 */
package com.prirero.android.legalrequirements.data

import java.io.Serializable

data class CachedLegalDocumentLink(
        val url: String = "",
        val htmlDataTranslations: List<CachedLegalDocumentData> = arrayListOf()
) : Serializable
