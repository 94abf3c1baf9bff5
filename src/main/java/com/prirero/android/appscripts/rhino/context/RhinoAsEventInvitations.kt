/*
 * Gives Rhino scripts a single getAll call over an AsEventInvitations adaptee, delegating to the
 * AsEventInvitationsCommonAdapter default.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsEventInvitationsCommonAdapter
import com.prirero.android.appscripts.core.context.AsEventInvitations
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction

class RhinoAsEventInvitations : AsScriptableObject<AsEventInvitations>(), AsEventInvitationsCommonAdapter<Function> {
    @JSFunction
    fun getAll(requestParams: NativeObject?, callBackFunction: Function?) {
        // NativeObject implements Map, so this as? cast yields null only when the script passed no
        // params object.
        super.getAll(requestParams as? Map<*, *>, callBackFunction)
    }

    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}
}
