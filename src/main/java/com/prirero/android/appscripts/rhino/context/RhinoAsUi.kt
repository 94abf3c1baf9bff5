/*
 * Bridges AsUi to Rhino scripts: each @JSFunction method gives a script-visible name and forwards
 * its arguments unchanged to AsUiCommonAdapter, which holds the behaviour. Extending
 * AsScriptableObject<AsUi> makes one instance both the Rhino object and the adapter, with
 * createAdaptee supplying the AsUi it wraps.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsUiCommonAdapter
import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.AsUi
import com.prirero.android.appscripts.core.context.ui.AsAlertDialog
import com.prirero.android.appscripts.core.context.ui.AsNav
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction
import java.io.IOException
import java.lang.reflect.InvocationTargetException

internal class RhinoAsUi : AsUiCommonAdapter<Function>, AsScriptableObject<AsUi>() {

    // JS-facing overloads: the NativeObject is handed on to the Map-based adapter methods
    @JSFunction("shareText")
    fun shareText(textToShare: String?, extra: NativeObject?) {
        // Not an override: Rhino's NativeObject implements java.util.Map, so it can be passed
        // where the adapter's Map-taking method expects a Map.
        super.shareText(textToShare, extra)
    }

    @JSFunction("shareBinary")
    @Throws(IOException::class)
    fun shareBinary(uriToShare: String?, extra: NativeObject?) {
        super.shareBinary(uriToShare, extra)
    }

    @JSFunction("alert")
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun alert(dialogData: NativeObject?): JsObjectAdapter<AsAlertDialog>? {
        // Returns the adapter's dialog wrapper, or null, as is, and the reflection exceptions
        // listed in @Throws pass through uncaught.
        return super.alert(dialogData)
    }

    @JSFunction("getNav")
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getNav(navId: String?): JsObjectAdapter<AsNav> {
        return super.getNav(navId)
    }

    @JSFunction("isNavAdded")
    override fun isNavAdded(navId: String?): Boolean {
        // navId, possibly null, is passed straight through, and the Boolean comes entirely from
        // the adapter.
        return super.isNavAdded(navId)
    }

    @JSFunction("isNavDisplayed")
    override fun isNavDisplayed(navId: String?): Boolean {
        return super.isNavDisplayed(navId)
    }

    @JSFunction("showInAppMessage")
    override fun showInAppMessage(message: Any?) {
        super.showInAppMessage(message)
    }

    @JSFunction("dispatchURL")
    override fun dispatchURL(paramsOrUriString: Any?) {
        // A single untyped parameter is forwarded as is, and its interpretation is left to the
        // adapter.
        super.dispatchURL(paramsOrUriString)
    }

    @JSFunction("presentSystemBrowser")
    override fun presentSystemBrowser(paramsOrUriString: Any?) {
        super.presentSystemBrowser(paramsOrUriString)
    }

    override fun createAdaptee(): AsUi {
        return super.createAdaptee()
    }

    /**
     * Empty, so constructing the object from script runs no setup of its own.
     */
    override fun jsConstructor() {}
}
