/*
 * Exposes system export and external sharing to Rhino scripts over an AsSharing adaptee. Each call
 * converts its params object to a Map and forwards it to AsSharingCommonAdapter.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsSharingCommonAdapter
import com.prirero.android.appscripts.core.context.AsSharing
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction

class RhinoAsSharing : AsScriptableObject<AsSharing>(), AsSharingCommonAdapter<Function> {

    /**
     * Unlike the other wrappers, builds the adaptee itself with a plain AsSharing() instead of
     * deferring to an inherited createAdaptee.
     */
    override fun createAdaptee() = AsSharing()

    @JSFunction
    fun systemExport(params: NativeObject?, callBackFunction: Function?) {
        // The as? cast yields null only for a null params argument, since NativeObject is a Map.
        @Suppress("UNCHECKED_CAST")
        super.systemExport(params as? Map<*, *>, callBackFunction)
    }

    @JSFunction
    fun external(params: NativeObject?, callBackFunction: Function?) {
        @Suppress("UNCHECKED_CAST")
        super.external(params as? Map<*, *>, callBackFunction)
    }

    override fun jsConstructor() {}
}
