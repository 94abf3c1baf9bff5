package com.prirero.android.appscripts.rhino.context.ui

import com.prirero.android.appscripts.core.context.ui.AsNav
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.annotations.JSGetter

/**
 * Rhino face of AsNav, as returned by ctx.event.ui.getNav(navId): read-only state of one nav.
 */
class RhinoAsNav : AsScriptableObject<AsNav>() {

    override fun createAdaptee(): AsNav {
        return AsNav()
    }

    @JSGetter
    fun getIsVisible(): Boolean {
        return adaptee.isVisible
    }

    @get:JSGetter
    val navDoc: Any?
        get() = jsEngine.wrapToJs(adaptee.navDoc)

    override fun jsConstructor() {}
}
