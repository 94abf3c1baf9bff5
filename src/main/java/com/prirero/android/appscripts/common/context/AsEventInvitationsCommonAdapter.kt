/*
 * Script adapter that creates its own event-invitations adaptee and forwards getAll to it.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsEventInvitations

/**
 * Exposes the invitations of the current event to scripts.
 */
interface AsEventInvitationsCommonAdapter<F> : JsObjectCommonAdapter<AsEventInvitations, F> {

    override fun createAdaptee(): AsEventInvitations = AsEventInvitations()

    fun getAll(requestParams: Map<*, *>?, callBackFunction: F?) {
        // The engine's callback is turned into an AsFunction first, so the adaptee never receives
        // the engine type F.
        adaptee.getAll(requestParams, toAsFunction(callBackFunction))
    }
}
