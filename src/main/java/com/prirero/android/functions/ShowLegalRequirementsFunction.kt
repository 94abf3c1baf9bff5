/*
 * Opens a legal document link once the app is visible. The URL comes from this function's url
 * parameter and is wrapped in a LegalRequirement. That requirement is handed to a
 * PrireRoPolicyCreator built on the fragment's activity or on the current one. HideSpotmanFunction
 * runs afterwards whether or not a link was opened.
 */
package com.prirero.android.functions

import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.prirero.android.PrireRoActivity
import com.prirero.android.PrireRoApplication
import com.prirero.android.helpers.AppHelper
import com.prirero.android.legalrequirements.PrireRoPolicyCreator
import com.prirero.android.legalrequirements.data.LegalRequirement

class ShowLegalRequirementsFunction : PrireRoFunction() {

    override fun execute(fragment: Fragment?) {
        AppHelper.onActivityVisible(object : AppHelper.OnAppVisibleCallBack {
            override fun onAppVisible(currentFragmentManager: FragmentManager?) {
                // This runs inside the callback, so the parameter is read when the app becomes
                // visible rather than when execute is called.
                val legalDocumentUrl = getParameters()[urlParameter].toString()
                // A detached fragment has no activity: the link opens on the visible activity then.
                ((fragment?.activity ?: PrireRoApplication.getInstance().currentActivity) as? PrireRoActivity)
                        ?.let { openPolicyLink(it, legalDocumentUrl) }
                HideSpotmanFunction().execute(null)
            }
        })
    }

    @VisibleForTesting
    fun openPolicyLink(prireRoActivity: PrireRoActivity, legalDocumentUrl: String) {
        val legalRequirement = createLegalRequirement(legalDocumentUrl)
        getPrireRoPolicyCreator(prireRoActivity).openPolicyLink(legalRequirement)
    }

    @VisibleForTesting
    fun createLegalRequirement(legalDocumentUrl: String): LegalRequirement {
        // Only the link is used to open the document, and the label is set blank.
        val legalRequirement = LegalRequirement()
        legalRequirement.linkLabel = ""
        legalRequirement.link = legalDocumentUrl
        return legalRequirement
    }

    @VisibleForTesting
    internal fun getPrireRoPolicyCreator(prireRoActivity: PrireRoActivity): PrireRoPolicyCreator {
        // Only a link is shown here, so there are no checkbox changes to react to
        val prireRoPolicyCheckBoxListener = object : PrireRoPolicyCreator.PrireRoPolicyCheckBoxListener {
            override fun onPolicyCheckBoxClicked() {}
        }
        return PrireRoPolicyCreator(prireRoActivity, prireRoPolicyCheckBoxListener)
    }

    companion object {
        const val urlParameter = "url"
    }
}
