/*
 * Forwards export and external sharing requests from script to an AsSharing instance, converting
 * each script callback with toAsFunction. Neither member carries @JSFunction.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsSharing

interface AsSharingCommonAdapter<F: Any> : JsObjectCommonAdapter<AsSharing, F> {

    override fun createAdaptee(): AsSharing {
        return AsSharing()
    }

    fun systemExport(params: Map<*, *>?, callBackFunction: F?) =
        adaptee.systemExport(params, toAsFunction(callBackFunction))

    fun external(params: Map<*, *>?, callBackFunction: F?) =
        adaptee.external(params, toAsFunction(callBackFunction))
}
