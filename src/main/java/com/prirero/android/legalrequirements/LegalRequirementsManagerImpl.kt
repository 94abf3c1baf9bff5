/*
 * Fetches a brand's legal requirements from the directory service, and with each fetch refreshes
 * two offline caches: the brand's HTML and PDF legal documents, and the event list's legal link.
 * Every request goes through RemoteUrlLoader with an okhttp3 Callback. Only results meant for
 * LoadLegalRequirementsCallback are posted to the main looper, through small Runnable tasks. The
 * cache-all response is parsed into CachedLegalDocumentsStoreManager, and then each listed PDF is
 * requested with its stored etag and written into the cache directory. Shared preferences hold the
 * document-list etag, the event-list link and the accepted requirement ids, each under a
 * branding-prefixed key.
 */
package com.prirero.android.legalrequirements

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager.getDefaultSharedPreferences

import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread

import com.fasterxml.jackson.databind.JsonNode
import com.prirero.android.PrireRoApplication
import com.prirero.android.api.DirectoryService
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.helpers.ExternalStorageHelper
import com.prirero.android.legalrequirements.data.CachedLegalDocumentData
import com.prirero.android.legalrequirements.data.CachedLegalDocumentLink
import com.prirero.android.legalrequirements.data.CachedLegalDocumentsContainer
import com.prirero.android.legalrequirements.data.CachedLegalPdfLink
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.legalrequirements.data.LegalRequirements
import com.prirero.android.legalrequirements.LegalRequirementsManager.LoadLegalRequirementsCallback
import com.prirero.android.utils.ObjectMapperFactory
import com.prirero.android.utils.analytics.AnalyticManager
import com.prirero.android.utils.analytics.events.LegalRequirementEvent

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.nio.charset.CharacterCodingException
import java.util.Locale

import kotlin.io.copyTo
import kotlin.io.use

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import timber.log.Timber

object LegalRequirementsManagerImpl : LegalRequirementsManager {

    /**
     * Every preference key is prefixed with the app branding, so each branding keeps its own
     * values. These keys are built when the object is first used, which requires PrireRoApplication
     * to be initialised by then.
     */
    val LEGAL_EVENT_LIST_URL_PREF = PrireRoApplication.getInstance().appBranding + "_legal_event_list_url"
    val CACHED_LEGAL_DOCUMENTS_ETAG_PREF = PrireRoApplication.getInstance().appBranding + "_cached_legal_documents_etag"
    val APP_LEGAL_DOCUMENTS_ACCEPTED_IDS_PREF = PrireRoApplication.getInstance().appBranding + "_app_legal_requirements_accepted_ids"
    val EVENT_LEGAL_DOCUMENTS_ACCEPTED_IDS_PREF = PrireRoApplication.getInstance().appBranding + "_event_legal_requirements_accepted_ids"

    /**
     * These are appended right after DirectoryService.getDirectoryServiceUrl() with no separator
     * added, and the brand follows them the same way.
     */
    const val LEGAL_REQUIREMENTS_SERVICES_URL = "legal/requirements/"
    const val CACHED_LEGAL_DOCUMENTS_SERVICE_URL = "legal/documents/"
    const val PLATFORM_HEADER = "android"
    /**
     * Marker stored as a PDF's etag when its 200 response had no etag header;
     * makePdfDocumentRequest skips every PDF whose stored etag equals it.
     */
    const val NO_ETAG = "no_etag"

    /**
     * Tasks posted here run on the main thread, so LoadLegalRequirementsCallback methods never run
     * on the HTTP callback thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Used for any status other than 200, 404 and 500; for example, a 403 becomes a load error
     * reading "Unknown HTTP status code: 403".
     */
    internal class UnknownErrorTask(val callback: LoadLegalRequirementsCallback, val response: Response) : Runnable {
        override fun run() {
            callback.onLoadError(Throwable("Unknown HTTP status code: ${response.code()}"))
        }
    }

    internal class NotFoundTask(val callback: LoadLegalRequirementsCallback) : Runnable {
        override fun run() {
            callback.on404()
        }

    }

    internal class InternalServerErrorTask(val callback: LoadLegalRequirementsCallback) : Runnable {
        override fun run() {
            callback.on500(Throwable("500 - Internal Server error"))
        }
    }

    internal class EmptyListTask(val callback: LoadLegalRequirementsCallback) : Runnable {
        override fun run() {
            callback.onLegalRequirementsEmpty()
        }
    }

    /**
     * Posted only for a non-empty list; an empty one goes to EmptyListTask instead.
     */
    internal class LegalRequirementsLoadedTask(val callback: LoadLegalRequirementsCallback, val legalRequirements: ArrayList<LegalRequirement>) : Runnable {
        override fun run() {
            callback.onLegalRequirementsLoaded(legalRequirements)
        }
    }

    /**
     * Base headers for every request: the default locale as Accept-Language plus a fixed platform
     * value. Callers that add If-None-Match copy this map first.
     */
    @VisibleForTesting
    fun getHeaders(): HashMap<String, String> {
        val localeFormat = getLocaleDefaultWithDashInsteadOfUnderscore()

        return hashMapOf(
            "Accept-Language" to localeFormat,
            "platform" to PLATFORM_HEADER
        )
    }

    @VisibleForTesting
    fun getLocaleDefaultWithDashInsteadOfUnderscore(): String {
        return Locale.getDefault().toString().replace('_', '-')
    }

    /**
     * An empty short code selects the brand-only requirements URL.
     */
    override fun getLegalRequirementsForBrand(brand: String, callback: LoadLegalRequirementsCallback, callerClassName: String) {
        AnalyticManager.getInstance().add(LegalRequirementEvent(callerClassName))
        makeLegalRequirementsRequest(brand, "", callback)
    }

    override fun getLegalRequirementsForBrandAndShortCode(brand: String, shortCode: String, callback: LoadLegalRequirementsCallback, callerClassName: String) {
        AnalyticManager.getInstance().add(LegalRequirementEvent(callerClassName))
        makeLegalRequirementsRequest(brand, shortCode, callback)
    }

    @VisibleForTesting
    fun makeLegalRequirementsRequest(brand: String, shortCode: String, callback: LoadLegalRequirementsCallback) {
        val legalRequirementsUrl = getLegalRequirementsUrl(brand, shortCode)
        // Before an activation the brand's documents are cached (for the policy dialog offline)
        // and the event list's legal link is stored.
        makeCachedLegalDocumentRequest(brand, CachedLegalDocumentsStoreManager(), "LegalRequirementsManagerImpl")
        makeEventListLegalDocumentRequest(brand)

        val loader = RemoteUrlLoader(legalRequirementsUrl, getHeaders())
        try {
            loader.getEnqueued(null, LegalRequirementsCallback(callback))
        } catch (e: MalformedURLException) {
            showErrorLog(e)
        } catch (e: CharacterCodingException) {
            showErrorLog(e)
        }
    }

    @VisibleForTesting
    fun getLegalRequirementsUrl(brand: String, shortCode: String): String {
        return if (shortCode.isEmpty()) {
            "${DirectoryService.getDirectoryServiceUrl()}$LEGAL_REQUIREMENTS_SERVICES_URL$brand"
        } else {
            "${DirectoryService.getDirectoryServiceUrl()}$LEGAL_REQUIREMENTS_SERVICES_URL$brand/$shortCode"
        }
    }

    /**
     * Each status posts exactly one task. A 200 whose body fails to parse returns an empty list,
     * so it reaches onLegalRequirementsEmpty rather than onLoadError. The body is closed after the
     * switch on every path; the posted tasks never read it.
     */
    internal fun manageResponseErrorCode(response: Response, callback: LoadLegalRequirementsCallback) {
        when (response.code()) {
            200 -> {
                val legalRequirements = parseLegalRequirementsResponse(response)
                if (legalRequirements.isEmpty()) {
                    mainHandler.post(EmptyListTask(callback))
                } else {
                    mainHandler.post(LegalRequirementsLoadedTask(callback, legalRequirements))
                }
            }
            404 -> mainHandler.post(NotFoundTask(callback))
            500 -> mainHandler.post(InternalServerErrorTask(callback))
            else -> mainHandler.post(UnknownErrorTask(callback, response))
        }

        closeResponse(response)
    }

    /**
     * The stored document-list etag goes out as If-None-Match, so an unchanged set can be answered
     * with 304; until an etag is stored, the header is the empty string.
     */
    fun makeCachedLegalDocumentRequest(brand: String, cachedStoreManager: CachedLegalDocumentsStoreManager, callerClassName: String) {
        AnalyticManager.getInstance().add(LegalRequirementEvent(callerClassName))
        val url = getCachedLegalDocumentsUrl(brand)

        val headers = HashMap<String, String>(getHeaders())
        headers["If-None-Match"] = getCachedDocumentLegalUrlETag(PrireRoApplication.getInstance())

        val loader = RemoteUrlLoader(url, headers)
        try {
            loader.getEnqueued(null, CachedLegalDocumentsCallback(cachedStoreManager))
        } catch (e: MalformedURLException) {
            showErrorLog(e)
        } catch (e: CharacterCodingException) {
            showErrorLog(e)
        }
    }

    @VisibleForTesting
    fun manageCachedLegalDocumentResponse(response: Response, cachedStoreManager: CachedLegalDocumentsStoreManager) {
        when (response.code()) {
            200 -> {
                val (htmlDocumentList, pdfDocumentList) = parseCachedLegalDocumentResponse(response)
                cachedStoreManager.clear()
                storeCachedLegalDocumentLinks(htmlDocumentList, cachedStoreManager)
                storeCachedLegalPdfLinks(pdfDocumentList, cachedStoreManager)
                storeCachedDocumentLegalUrlETag(PrireRoApplication.getInstance(), response.headers("etag").get(0))
                makePdfDocumentRequest(pdfDocumentList, cachedStoreManager)
            }
            404 -> showErrorLog(Exception("404"))
            500 -> showErrorLog(Exception("500 - Internal Server error"))
            else -> showErrorLog(Exception("Unknown fail reason. http code: ${response.code()}"))
        }

        closeResponse(response)
    }

    /**
     * No If-None-Match is sent here, so every call fetches the full answer; only a 200 writes the
     * link to preferences.
     */
    fun makeEventListLegalDocumentRequest(brand: String) {
        val url = getEventListLegalDocumentsUrl(brand)

        val headers = HashMap<String, String>(getHeaders())

        val loader = RemoteUrlLoader(url, headers)
        try {
            loader.getEnqueued(null, EventListLegalDocumentCallback())
        } catch (e: MalformedURLException) {
            showErrorLog(e)
        } catch (e: CharacterCodingException) {
            showErrorLog(e)
        }
    }

    @VisibleForTesting
    fun makePdfDocumentRequest(cachedLegalPdfLinks: ArrayList<CachedLegalPdfLink>, cachedStoreManager: CachedLegalDocumentsStoreManager) {
        for (cachedLegalPdfLink in cachedLegalPdfLinks) {
            val pdfName = generatePdfName(cachedLegalPdfLink)

            val headers = HashMap<String, String>(getHeaders())
            val eTag = getCachedPdfLegalUrlETag(cachedStoreManager, pdfName)
            // A PDF served without an etag is not requested again
            if (eTag == NO_ETAG) {
                continue
            }
            headers["If-None-Match"] = eTag

            val loader = RemoteUrlLoader(cachedLegalPdfLink.pdfUrl, headers)
            try {
                loader.getEnqueued(null, PdfDocumentCallback(cachedLegalPdfLink, cachedStoreManager))
            } catch (e: MalformedURLException) {
                showErrorLog(e)
            } catch (e: CharacterCodingException) {
                showErrorLog(e)
            }
        }
    }

    @VisibleForTesting
    @Throws(FileNotFoundException::class)
    fun manageCachedPdfDocumentResponse(cachedLegalPdfLink: CachedLegalPdfLink, response: Response, cachedStoreManager: CachedLegalDocumentsStoreManager) {
        val pdfName = generatePdfName(cachedLegalPdfLink)
        if (response.code() != 200) {
            closeResponse(response)
            return
        }
        savePdfFileOnCacheDir(pdfName, response)

        if (response.header("etag") != null) {
            storeCachedPdfLegalUrlETag(cachedStoreManager, pdfName, response.headers("etag")[0])
        } else {
            storeCachedPdfLegalUrlETag(cachedStoreManager, pdfName, NO_ETAG)
        }
    }

    @VisibleForTesting
    fun generatePdfName(cachedLegalPdfLink: CachedLegalPdfLink): String {
        val fileName = cachedLegalPdfLink.pdfUrl.split("/").last()
        return "${cachedLegalPdfLink.language}_$fileName"
    }

    @VisibleForTesting
    @Throws(FileNotFoundException::class)
    fun savePdfFileOnCacheDir(pdfName: String, response: Response) {
        val inputStream = response.body()?.byteStream()
        val pdfFile = File(getCacheDir(), pdfName)
        if (inputStream != null) pdfFile.copyInputStreamToFile(inputStream)
    }

    @VisibleForTesting
    fun getCacheDir(): File {
        return ExternalStorageHelper.getCacheDir(PrireRoApplication.getInstance().applicationContext)
    }

    @VisibleForTesting
    fun storeCachedLegalPdfLinks(cachedLegalPdfLinks: ArrayList<CachedLegalPdfLink>, cachedStoreManager: CachedLegalDocumentsStoreManager) {
        val brand = getBrandingName()
        cachedStoreManager.storePdfLinks(brand, cachedLegalPdfLinks.toTypedArray())
    }

    @VisibleForTesting
    fun getBrandingName(): String {
        return PrireRoApplication.getInstance().appBranding
    }

    @VisibleForTesting
    @Throws(IOException::class)
    fun manageEventListLegalDocumentResponse(response: Response) {
        when (response.code()) {
            200 -> {
                val eventListDocumentUrl = parseEventListLegalDocumentResponse(response)
                storeEventListLegalDocumentLink(PrireRoApplication.getInstance(), eventListDocumentUrl)
            }
            404 -> showErrorLog(Exception("404"))
            500 -> showErrorLog(Exception("500 - Internal Server error"))
            else -> showErrorLog(Exception("Unknown fail reason. http code: ${response.code()}"))
        }

        closeResponse(response)
    }

    @VisibleForTesting
    @Throws(IOException::class)
    fun parseEventListLegalDocumentResponse(response: Response): String {
        var url = ""
        response.body()?.let {
            val rootNode = ObjectMapperFactory.getObjectMapper().readValue(it.string(), JsonNode::class.java)
            if (!rootNode.get("url").isNull) {
                url = rootNode.get("url").asText()
            }
        }

        return url
    }

    @VisibleForTesting
    fun parseCachedLegalDocumentResponse(response: Response): Pair<ArrayList<CachedLegalDocumentLink>, ArrayList<CachedLegalPdfLink>> {
        var cachedLegalLinks = ArrayList<CachedLegalDocumentLink>()
        var pdfLegalLinks = ArrayList<CachedLegalPdfLink>()

        if (response.body() != null) {
            try {
                val document = ObjectMapperFactory.getObjectMapper().readValue(response.body()!!.bytes(), CachedLegalDocumentsContainer::class.java)
                cachedLegalLinks = parseCachedLegalDocumentLinks(document.listOfLinks)
                pdfLegalLinks = parseCachedLegalPdfLinks(document.listOfPdf)
            } catch (e: Exception) {
                showErrorLog(e)
            }
        } else {
            showErrorLog(Exception("Legal Document response body is NULL!"))
        }
        return Pair(cachedLegalLinks, pdfLegalLinks)
    }

    @VisibleForTesting
    fun parseCachedLegalDocumentLinks(listOfLinksJsonNode: JsonNode): ArrayList<CachedLegalDocumentLink> {
        val cachedLegalDocumentLinks = ArrayList<CachedLegalDocumentLink>()
        for ((url, htmlDataTranslationsJsonNode) in listOfLinksJsonNode.fields()) {

            val htmlContentDataTranslations = parseCachedLegalDocumentData(htmlDataTranslationsJsonNode)

            cachedLegalDocumentLinks.add(
                CachedLegalDocumentLink(url, htmlContentDataTranslations)
            )
        }
        return cachedLegalDocumentLinks
    }

    @VisibleForTesting
    fun parseCachedLegalDocumentData(htmlDataTranslationsJsonNode: JsonNode): ArrayList<CachedLegalDocumentData> {
        val cachedLegalDocumentData = ArrayList<CachedLegalDocumentData>()
        for ((legalDocumentKey, htmlDocument) in htmlDataTranslationsJsonNode.fields()) {

            cachedLegalDocumentData.add(CachedLegalDocumentData(legalDocumentKey, htmlDocument.asText()))
        }
        return cachedLegalDocumentData
    }

    @VisibleForTesting
    fun parseCachedLegalPdfLinks(listOfPdfJsonNode: JsonNode): ArrayList<CachedLegalPdfLink> {
        val cachedLegalPdfLinks = ArrayList<CachedLegalPdfLink>()
        for ((language, pdfJsonNode) in listOfPdfJsonNode.fields()) {

            cachedLegalPdfLinks.add(CachedLegalPdfLink(language, pdfJsonNode.asText()))
        }
        return cachedLegalPdfLinks
    }

    @VisibleForTesting
    fun storeCachedLegalDocumentLinks(cachedLegalDocumentLinks: ArrayList<CachedLegalDocumentLink>, cachedStoreManager: CachedLegalDocumentsStoreManager) {
        for (cachedLegalDocumentLink in cachedLegalDocumentLinks) {
            cachedStoreManager.storeHtmlDocument(cachedLegalDocumentLink)
        }
    }

    @VisibleForTesting
    fun storeEventListLegalDocumentLink(applicationContext: Context, eventListDocumentUrl: String) {
        // apply() updates memory at once and writes to disk in the background.
        getDefaultSharedPreferences(applicationContext).edit().putString(LEGAL_EVENT_LIST_URL_PREF, eventListDocumentUrl).apply()
    }

    fun getStoredEventListLegalDocumentLink(applicationContext: Context): String? {
        return getDefaultSharedPreferences(applicationContext).getString(LEGAL_EVENT_LIST_URL_PREF, "")
    }

    @VisibleForTesting
    fun storeCachedDocumentLegalUrlETag(applicationContext: Context, etag: String) {
        getDefaultSharedPreferences(applicationContext).edit().putString(CACHED_LEGAL_DOCUMENTS_ETAG_PREF, etag).apply()
    }

    @VisibleForTesting
    fun getCachedDocumentLegalUrlETag(applicationContext: Context): String {
        // Empty until the first successful cache-all response stores an etag.
        return getDefaultSharedPreferences(applicationContext).getString(CACHED_LEGAL_DOCUMENTS_ETAG_PREF, "") ?: ""
    }

    override fun storeAppLegalRequirementsAcceptedIds(applicationContext: Context, legalRequirementIds: Set<String>) {
        getDefaultSharedPreferences(applicationContext).edit().putStringSet(APP_LEGAL_DOCUMENTS_ACCEPTED_IDS_PREF, legalRequirementIds).apply()
    }

    override fun getAppLegalRequirementsAcceptedIds(applicationContext: Context): Set<String> {
        // The result is copied into a new HashSet, so the caller owns the returned set; a missing
        // key gives an empty set.
        return HashSet(getDefaultSharedPreferences(applicationContext).getStringSet(APP_LEGAL_DOCUMENTS_ACCEPTED_IDS_PREF, setOf()))
    }

    override fun storeEventLegalRequirementsAcceptedIds(applicationContext: Context, legalRequirementIds: Set<String>) {
        getDefaultSharedPreferences(applicationContext).edit().putStringSet(EVENT_LEGAL_DOCUMENTS_ACCEPTED_IDS_PREF, legalRequirementIds).apply()
    }

    override fun getEventLegalRequirementsAcceptedIds(applicationContext: Context): Set<String> {
        return HashSet(getDefaultSharedPreferences(applicationContext).getStringSet(EVENT_LEGAL_DOCUMENTS_ACCEPTED_IDS_PREF, setOf()))
    }

    override fun clearEventLegalRequirementsAcceptedIds(applicationContext: Context) {
        getDefaultSharedPreferences(applicationContext).edit().remove(EVENT_LEGAL_DOCUMENTS_ACCEPTED_IDS_PREF).apply()
    }

    @VisibleForTesting
    fun storeCachedPdfLegalUrlETag(cachedStoreManager: CachedLegalDocumentsStoreManager, pdfName: String, eTag: String) {
        cachedStoreManager.storeETag(pdfName, eTag)
    }

    @VisibleForTesting
    fun getCachedPdfLegalUrlETag(cachedStoreManager: CachedLegalDocumentsStoreManager, pdfName: String): String {
        return cachedStoreManager.getETag(pdfName)
    }

    @VisibleForTesting
    fun getCachedLegalDocumentsUrl(brand: String): String {
        // For example, brand b gives base + legal/documents/b/cache-all; the event-list URL
        // differs only in its last segment.
        return "${DirectoryService.getDirectoryServiceUrl()}$CACHED_LEGAL_DOCUMENTS_SERVICE_URL$brand/cache-all"
    }

    @VisibleForTesting
    fun getEventListLegalDocumentsUrl(brand: String): String {
        return "${DirectoryService.getDirectoryServiceUrl()}$CACHED_LEGAL_DOCUMENTS_SERVICE_URL$brand/event-list"
    }

    @VisibleForTesting
    @WorkerThread
    fun parseLegalRequirementsResponse(response: Response): ArrayList<LegalRequirement> {
        return try {
            val legalRequirements = ObjectMapperFactory.getObjectMapper().readValue(response.body()!!.string(), LegalRequirements::class.java)
            ArrayList(legalRequirements.legalRequirements)
        } catch (e: Exception) {
            showErrorLog(e)
            ArrayList()
        }

    }

    @VisibleForTesting
    fun closeResponse(response: Response) {
        if (response.body() != null) response.body()!!.close()
    }

    @VisibleForTesting
    fun showErrorLog(exception: Exception) {
        Timber.e(exception)
    }

    /**
     * Passes each response to manageResponseErrorCode, which posts the outcome to the main thread.
     */
    internal class LegalRequirementsCallback(val callback: LoadLegalRequirementsCallback) : okhttp3.Callback {
        override fun onResponse(call: Call, response: Response) {
            manageResponseErrorCode(response, callback)
        }

        /**
         * Network failures are logged and reported to the LoadLegalRequirementsCallback as a load
         * error (on the main thread).
         */
        override fun onFailure(call: Call, e: IOException) {
            showErrorLog(e)
            mainHandler.post { callback.onLoadError(e) }
        }
    }

    /**
     * A failed request is only logged, so the cache and its etag stay as they were.
     */
    internal class CachedLegalDocumentsCallback(private val cachedStoreManager: CachedLegalDocumentsStoreManager) : Callback {

        override fun onResponse(call: Call, response: Response) {
            manageCachedLegalDocumentResponse(response, cachedStoreManager)
        }

        override fun onFailure(call: Call, e: IOException) {
            showErrorLog(e)
        }

    }

    internal class EventListLegalDocumentCallback : Callback {

        override fun onResponse(call: Call, response: Response) {
            manageEventListLegalDocumentResponse(response)
        }

        override fun onFailure(call: Call, e: IOException) {
            showErrorLog(e)
        }

    }

    /**
     * Each instance is tied to one link, so responses arriving in any order are saved under their
     * own names.
     */
    internal class PdfDocumentCallback(private val cachedLegalPdfLink: CachedLegalPdfLink, private val cachedStoreManager: CachedLegalDocumentsStoreManager) : Callback {

        override fun onResponse(call: Call, response: Response) {
            manageCachedPdfDocumentResponse(cachedLegalPdfLink, response, cachedStoreManager)
        }

        override fun onFailure(call: Call, e: IOException) {
            showErrorLog(e)
        }
    }
}

/**
 * Both streams are closed by use, even when copying throws. FileOutputStream truncates an existing
 * file before writing.
 */
@Throws(FileNotFoundException::class)
internal fun File.copyInputStreamToFile(inputStream: InputStream) {
    inputStream.use { input ->
        FileOutputStream(this).use { fileOut ->
            input.copyTo(fileOut)
        }
    }
}
