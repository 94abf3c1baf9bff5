package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsAppInvitations

/**
 * Exposes the app-level invitations (all accounts of the user) to scripts.
 */
interface AsAppInvitationsCommonAdapter<F> : JsObjectCommonAdapter<AsAppInvitations, F> {

    override fun createAdaptee(): AsAppInvitations = AsAppInvitations()

    fun getAll(requestParams: Map<*, *>?, callBackFunction: F?) {
        adaptee.getAll(requestParams, toAsFunction(callBackFunction))
    }
}
