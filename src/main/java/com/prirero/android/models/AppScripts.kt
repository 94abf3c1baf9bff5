/*
 * Keeps one in-memory copy of an app-scripts document, a map tree whose string leaves are
 * JavaScript sources, and serves those sources by slash-separated path. setSources strips
 * bookkeeping keys, records the revision, and runs unload hooks for any earlier document before
 * running load hooks for the new one. getJsSourceCode walks the stored tree for require() lookups,
 * and the executor cache is cleared whenever the tree is replaced. initValues drops the tree
 * without running unload hooks.
 */
package com.prirero.android.models

import com.google.common.base.Strings
import com.prirero.android.PrireRoApplication
import com.prirero.android.appscripts.core.AsGlobalEventHandlers
import com.prirero.android.appscripts.core.JsEngine
import com.prirero.android.helpers.CouchTyper
import com.prirero.android.utils.PrireRoLog
import java.io.IOException
import java.util.concurrent.ExecutionException

object AppScripts : JsSources {
    private val mApp: PrireRoApplication
    private val TAG = AppScripts::class.java.simpleName
    /**
     * Null until setSources runs and again after initValues; every reader treats null as "nothing
     * loaded".
     */
    private var sources: Map<String, Any?>? = null
    private var currentRevision: String? = null

    /**
     * Shortcut for getValue("lib"), the subtree that require() paths such as 'lib/...' start from.
     */
    val lib: Map<String, Any?>?
        get() = if (sources == null) {
            null
        } else CouchTyper.toNullableMap((sources as Map<String, Any?>)["lib"])

    val instance: AppScripts
        get() = this

    init {
        mApp = PrireRoApplication.getInstance()
    }

    override fun appScriptsEnabled(): Boolean {
        return mApp.activeEvent != null && mApp.activeEvent.eventManifest.appScripts != null
    }

    @Throws(ExecutionException::class)
    fun setSources(appScriptsDoc: MutableMap<String, Any?>) {
        // Strips document bookkeeping fields so the stored map holds only script content; "_rev"
        // is kept apart as the revision.
        appScriptsDoc.remove("_id")
        appScriptsDoc.remove("fp_owner")
        appScriptsDoc.remove("fp_repl_priority")
        currentRevision = CouchTyper.toString(appScriptsDoc.remove("_rev"))
        // Unload hooks and the cache clear run only when a previous tree exists, so the first
        // load, or one after initValues, skips them.
        if (sources != null) {
            AsGlobalEventHandlers().executeOnUnloadScripts()
            JsEngine.getInstance().asExecutor.cleanJsScriptsCache()
        }
        // The new tree is stored before the load hooks run, so those hooks resolve scripts against
        // it.
        sources = appScriptsDoc
        AsGlobalEventHandlers().executeOnLoadScripts()
    }

    fun initValues() {
        // Unlike setSources, this does not run unload scripts or clear the script cache.
        sources = null
    }

    fun getValue(key: String): Map<String, Any?>? {
        return if (sources == null) {
            null
        } else CouchTyper.toNullableMap((sources as Map<String, Any?>)[key])
    }

    fun getSources(): Map<String, Any?>? {
        return sources
    }

    @Throws(IOException::class)
    override fun getJsSourceCode(jsPath: String?): String {
        // Require path may look like 'lib/settings/widget_configs/rss'
        // lets split to simple path of selecting nested Maps leafs.
        if (jsPath.isNullOrEmpty()) {
            val errMsg = "Js path for require() must be specified, but found: $jsPath"
            throw IOException(errMsg)
        }
        // Trailing empty segments are dropped: "lib/a/" becomes ["lib", "a"].
        val treePath = jsPath.split("/".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()

        // Traverse by sources nested maps to obtain leaf with js script source.
        return try {
            // Each loop step descends one level, e.g. "lib/settings/widget_configs/rss" reads
            // sources["lib"]["settings"]["widget_configs"]["rss"].
            var sourcesMapLeaf: Any? = sources

            // A missing branch or leaf ends in a ClassCastException or NPE.
            for (branchPath in treePath) {
                @Suppress("UNCHECKED_CAST")
                sourcesMapLeaf = (sourcesMapLeaf as Map<String, Any>)[branchPath]
            }
            if (sourcesMapLeaf == null) {
                throw NullPointerException("Missing leaf")
            }
            // A leaf that is a map or number rather than a string fails here with
            // ClassCastException and becomes the same IOException.
            sourcesMapLeaf as String
        } catch (e: ClassCastException) {
            val errMsg = "No js source found in `appscripts` document for path: $jsPath"

            // locale js-sources are not logged
            if (!jsPath.startsWith("lib/locale/")) {
                PrireRoLog.w(TAG, errMsg, e)
            }
            throw IOException(errMsg, e)
        } catch (e: NullPointerException) {
            val errMsg = "No js source found in `appscripts` document for path: $jsPath"

            // locale js-sources are not logged
            if (!jsPath.startsWith("lib/locale/")) {
                PrireRoLog.w(TAG, errMsg, e)
            }
            throw IOException(errMsg, e)
        }
    }

    override fun getCurrentRevision(): String {
        // Yields an empty string instead of null when no revision has been recorded.
        return Strings.nullToEmpty(currentRevision)
    }
}
