/*
 * Exposes an AsAppInvitations to Rhino scripts through a single function that takes a NativeObject
 * of request parameters and a Function callback, and forwards both to
 * AsAppInvitationsCommonAdapter.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsAppInvitationsCommonAdapter
import com.prirero.android.appscripts.core.context.AsAppInvitations
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction

class RhinoAsAppInvitations : AsScriptableObject<AsAppInvitations>(), AsAppInvitationsCommonAdapter<Function> {

    @JSFunction
    fun getAll(requestParams: NativeObject?, callBackFunction: Function?) {
        super.getAll(requestParams, callBackFunction)
    }

    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}

}
