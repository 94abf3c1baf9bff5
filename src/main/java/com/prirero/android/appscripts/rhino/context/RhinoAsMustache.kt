/*
 * Gives Rhino scripts a render function that works on a fresh AsMustache created for this object.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.core.context.AsMustache
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.annotations.JSFunction

/**
 * Rhino face of AsMustache: render(template, values) returns the rendered text.
 */
class RhinoAsMustache : AsScriptableObject<AsMustache>() {

    override fun createAdaptee(): AsMustache {
        return AsMustache()
    }

    /**
     * The values stay Any?, so the script's object reaches AsMustache.render unchanged.
     */
    @JSFunction
    fun render(template: String?, values: Any?): String? {
        return adaptee.render(template, values)
    }

    override fun jsConstructor() {}
}
