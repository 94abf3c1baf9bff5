/*
 * Exposes the three caches of a fresh AsCaches to Rhino scripts as the properties media, data and
 * permanent. Each getter returns the adaptee's adapter for that cache, so a script sees exactly
 * what AsCaches returns, including null.
 */
package com.prirero.android.appscripts.rhino.context.cache

import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.cache.AsCache
import com.prirero.android.appscripts.core.context.cache.AsCaches
import com.prirero.android.appscripts.rhino.AsScriptableObject
import java.lang.reflect.InvocationTargetException
import org.mozilla.javascript.annotations.JSGetter

/**
 * Rhino face of AsCaches (ctx.event.caches): the media, data and permanent caches.
 */
class RhinoAsCaches : AsScriptableObject<AsCaches>() {

    override fun createAdaptee(): AsCaches {
        return AsCaches()
    }

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val media: JsObjectAdapter<AsCache>?
        get() = adaptee.media

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val data: JsObjectAdapter<AsCache>?
        get() = adaptee.data

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val permanent: JsObjectAdapter<AsCache>?
        get() = adaptee.permanent

    override fun jsConstructor() {}
}
