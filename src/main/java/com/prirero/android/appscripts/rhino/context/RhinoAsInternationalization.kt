/*
 * Gives Rhino scripts the translation logic of AsInternationalizationCommonAdapter as
 * ctx.event.i18n. Each member forwards to the adapter and is re-declared only to carry Rhino's
 * annotations, which expose language, locale, tr and trdata.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsInternationalizationCommonAdapter
import com.prirero.android.appscripts.core.context.AsInternationalization
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

/**
 * Rhino face of AsInternationalization (ctx.event.i18n).
 */
class RhinoAsInternationalization : AsScriptableObject<AsInternationalization>(), AsInternationalizationCommonAdapter<Function> {

    @get:JSGetter
    override val language get() = super.language

    @get:JSGetter
    override val locale get() = super.locale

    /**
     * All three arguments are typed Any?, so whatever the script passes reaches the adapter as the
     * raw script value. Reading keys and the default value is left to the adapter.
     */
    @JSFunction
    override fun tr(firstKey: Any?, restOfKeys: Any?, defaultValue: Any?): Any? = super.tr(firstKey, restOfKeys, defaultValue)

    /**
     * Takes the same arguments as tr and is forwarded the same way.
     */
    @JSFunction
    override fun trdata(firstKey: Any?, restOfKeys: Any?, defaultValue: Any?): Any? = super.trdata(firstKey, restOfKeys, defaultValue)

    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}
}
