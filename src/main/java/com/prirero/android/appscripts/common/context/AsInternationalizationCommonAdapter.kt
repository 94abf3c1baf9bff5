/*
 * Exposes an AsInternationalization object to script. The language and locale getters and the tr
 * and trdata functions all forward to the adaptee that createAdaptee creates.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsInternationalization
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

interface AsInternationalizationCommonAdapter<F> : JsObjectCommonAdapter<AsInternationalization, F> {

    @get:JSGetter
    val language: String? get() = adaptee.language

    @get:JSGetter
    val locale: String? get() = adaptee.locale

    /**
     * Arguments arrive as untyped script values and are passed on unchanged, so the adaptee
     * decides how firstKey, restOfKeys and defaultValue combine. trdata forwards the same way.
     */
    @JSFunction
    fun tr(firstKey: Any?, restOfKeys: Any?, defaultValue: Any?): Any? {
        return adaptee.tr(firstKey, restOfKeys, defaultValue)
    }

    @JSFunction
    fun trdata(firstKey: Any?, restOfKeys: Any?, defaultValue: Any?): Any? {
        return adaptee.trdata(firstKey, restOfKeys, defaultValue)
    }

    override fun createAdaptee(): AsInternationalization {
        return AsInternationalization()
    }
}
