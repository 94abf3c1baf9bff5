/*
 * Exposes the datetime logic of AsDatetimeCommonAdapter to Rhino scripts. Every member only
 * forwards to the adapter. The overrides exist so that Rhino's annotations sit on this class,
 * which makes convert, format and timezone visible to scripts.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsDatetimeCommonAdapter
import com.prirero.android.appscripts.core.context.AsDatetime
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

/**
 * Rhino face of AsDatetime (ctx.event.datetime).
 */
class RhinoAsDatetime : AsScriptableObject<AsDatetime>(), AsDatetimeCommonAdapter<Function> {

    @JSFunction
    override fun convert(millisecondsSinceEpochOrDateTimeString: Any?, fromTimeZoneId: Any?, toTimeZoneId: Any?): Long? =
        super.convert(millisecondsSinceEpochOrDateTimeString, fromTimeZoneId, toTimeZoneId)

    @JSFunction
    override fun format(dateTimeOrDateTimeString: Any?, format: Any?, useMaximumFractionDigits: Any?, timezone: Any?): String? =
        super.format(dateTimeOrDateTimeString, format, useMaximumFractionDigits, timezone)

    @get:JSGetter
    override val timezone get() = super.timezone

    /**
     * The explicit override settles which inherited implementation supplies the adaptee.
     */
    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}
}
