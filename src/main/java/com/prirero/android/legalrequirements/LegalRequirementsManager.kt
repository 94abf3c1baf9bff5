package com.prirero.android.legalrequirements

import android.content.Context
import com.prirero.android.legalrequirements.data.LegalRequirement

/**
 * Loads the legal requirements (policies to accept) of a brand, or of one event of the brand by
 * the first characters of its code, and keeps the ids of the accepted ones.
 */
interface LegalRequirementsManager {

    fun getLegalRequirementsForBrand(brand: String, callback: LoadLegalRequirementsCallback, callerClassName: String)

    fun getLegalRequirementsForBrandAndShortCode(brand: String, shortCode: String, callback: LoadLegalRequirementsCallback, callerClassName: String)

    fun storeAppLegalRequirementsAcceptedIds(applicationContext: Context, legalRequirementIds: Set<String>)

    fun getAppLegalRequirementsAcceptedIds(applicationContext: Context): Set<String>

    fun storeEventLegalRequirementsAcceptedIds(applicationContext: Context, legalRequirementIds: Set<String>)

    fun getEventLegalRequirementsAcceptedIds(applicationContext: Context): Set<String>

    fun clearEventLegalRequirementsAcceptedIds(applicationContext: Context)

    /**
     * Gets the requirements (on the main thread): some to accept, none (an empty list or 404), or
     * a failure. The loader reports each server answer through the on* methods, which lead to
     * these three.
     */
    interface LoadLegalRequirementsCallback {
        fun onDownloadSuccess(legalRequirements: ArrayList<LegalRequirement>)
        fun onDownloadFailed(error: Throwable)
        fun onDownloadMissing()

        fun onLegalRequirementsLoaded(legalRequirements: ArrayList<LegalRequirement>) = onDownloadSuccess(legalRequirements)
        fun onLegalRequirementsEmpty() = onDownloadMissing()
        fun on404() = onDownloadMissing()
        fun on500(error: Throwable) = onDownloadFailed(error)
        fun onLoadError(error: Throwable) = onDownloadFailed(error)
    }
}
