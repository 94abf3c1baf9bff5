/*
 * Stores cached legal content in one KeyValueDb: HTML documents keyed by their URL, PDF link
 * arrays keyed by branding name, and etags keyed by file name, all in one shared key space. Each
 * getter turns a KeyValueDbException into an empty result, so callers never see that exception: a
 * blank document, an empty array or an empty string.
 */
package com.prirero.android.legalrequirements

import com.prirero.android.api.KeyValueDb
import com.prirero.android.legalrequirements.data.CachedLegalDocumentLink
import com.prirero.android.legalrequirements.data.CachedLegalPdfLink

class CachedLegalDocumentsStoreManager {

    private var localDb: KeyValueDb = KeyValueDb(CACHED_LEGAL_DOCUMENT_DB_NAME)

    fun storeHtmlDocument(cachedLegalDocumentLink: CachedLegalDocumentLink) {
        localDb.put(cachedLegalDocumentLink.url, cachedLegalDocumentLink)
    }

    fun getHtmlDocument(url: String): CachedLegalDocumentLink =
            try {
                localDb.get(url, CachedLegalDocumentLink::class.java) as CachedLegalDocumentLink
            } catch (e: KeyValueDb.KeyValueDbException) {
                // A blank URL with no translations stands for a document that could not be read.
                CachedLegalDocumentLink("", arrayListOf())
            }

    fun storePdfLinks(brandingName: String, cachedLegalPdfLinks: Array<CachedLegalPdfLink>) {
        localDb.put(brandingName, cachedLegalPdfLinks)
    }

    fun getPdfLinks(brandingName: String): Array<CachedLegalPdfLink> =
            try {
                localDb.getArray(brandingName, CachedLegalPdfLink::class.java) as Array<CachedLegalPdfLink>
            } catch (e: KeyValueDb.KeyValueDbException) {
                arrayOf()
            }

    fun storeETag(fileName: String, eTag: String) {
        localDb.put(fileName, eTag)
    }

    fun getETag(fileName: String): String = try {
        localDb[fileName]
    } catch (e: KeyValueDb.KeyValueDbException) {
        ""
    }

    fun clear() {
        localDb.deleteAll()
    }

    companion object {
        const val CACHED_LEGAL_DOCUMENT_DB_NAME = "CachedLegalDocuments"
    }
}
