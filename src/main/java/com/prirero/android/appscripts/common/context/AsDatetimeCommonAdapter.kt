/*
 * Exposes an AsDatetime object to script through Rhino annotations. Each member forwards to the
 * adaptee that createAdaptee constructs.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsDatetime
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

interface AsDatetimeCommonAdapter<F> : JsObjectCommonAdapter<AsDatetime, F> {

    /**
     * All three arguments are forwarded untouched, so AsDatetime interprets the millisecond count
     * or date string and both time zone ids. Its nullable Long result is returned as is.
     */
    @JSFunction
    fun convert(millisecondsSinceEpochOrDateTimeString: Any?, fromTimeZoneId: Any?, toTimeZoneId: Any?): Long? =
        adaptee.convert(millisecondsSinceEpochOrDateTimeString, fromTimeZoneId, toTimeZoneId)

    @JSFunction
    fun format(dateTimeOrDateTimeString: Any?, format: Any?, useMaximumFractionDigits: Any?, timezone: Any?): String? =
        adaptee.format(dateTimeOrDateTimeString, format, timezone, null)

    @get:JSGetter
    val timezone: String? get() = adaptee.timezone

    override fun createAdaptee() = AsDatetime()
}
