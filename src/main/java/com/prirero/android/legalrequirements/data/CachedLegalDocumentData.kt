/*
 * Pairs one language with its cached HTML content, both defaulting to empty.
 */
package com.prirero.android.legalrequirements.data

import java.io.Serializable

data class CachedLegalDocumentData(val language: String = "", val htmlContent: String = "") : Serializable
