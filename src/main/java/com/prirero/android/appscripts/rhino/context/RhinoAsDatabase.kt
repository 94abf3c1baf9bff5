/*
 * Exposes a database object to Rhino scripts by wrapping an AsDatabase adaptee; methods marked
 * @JSFunction and getters marked @JSGetter become the members a script sees. The document, view,
 * list and replicate calls all pass their loose JavaScript arguments through
 * getParamsAndAsFunction. It decides whether an optional params object was given and turns the
 * callback into an AsFunction before both go to the adaptee. Listener, request, url and name
 * members delegate to the AsDatabaseCommonAdapter defaults, which receive the raw Rhino Function
 * instead.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsDatabaseCommonAdapter
import com.prirero.android.appscripts.core.context.AsDatabase
import com.prirero.android.appscripts.core.jscallback.AsFunction
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

class RhinoAsDatabase : AsScriptableObject<AsDatabase>(), AsDatabaseCommonAdapter<Function> {

    /**
     * Resolves the optional-params calling convention. Map is checked before Function because a
     * Rhino NativeObject implements java.util.Map, so a plain object literal lands in the first
     * branch. Example: get("a", {rev: 1}, cb) gives params {rev: 1} and callback cb. get("a", cb)
     * gives null params and cb, and the third argument is ignored. get("a") or a string in that
     * slot gives null params and AsFunction.Empty.
     */
    private fun getParamsAndAsFunction(paramsOrCallBack: Any?, possibleCallBack: Any?): Pair<Map<*, *>?, AsFunction> {
        var params: Map<*, *>? = null
        val callBackFunction: AsFunction = when(paramsOrCallBack) {
            is Map<*, *> -> {
                params = paramsOrCallBack
                // A third argument that is not a Function becomes null here, so the callback is
                // then built from null.
                val callBack = possibleCallBack as? Function
                callBack.toAsFunction()
            }
            is Function -> {
                paramsOrCallBack.toAsFunction()
            }
            else -> AsFunction.Empty
        }
        return params to callBackFunction
    }

    /**
     * Each JS method from here to replicate treats the params object as optional, so a script may
     * put the callback in its place.
     */
    @JSFunction
    fun get(docId: String?, paramsOrCallBack: Any?, possibleCallBack: Any?) {
        val (params, callBackFunction) = getParamsAndAsFunction(paramsOrCallBack, possibleCallBack)
        adaptee.get(docId, params, callBackFunction)
    }

    @JSFunction
    fun insert(document: NativeObject?, paramsOrCallBack: Any?, possibleCallBack: Any?) {
        val (params, callBackFunction) = getParamsAndAsFunction(paramsOrCallBack, possibleCallBack)
        // This cast cannot fail: document is already a NativeObject or null, and NativeObject
        // implements Map.
        @Suppress("UNCHECKED_CAST")
        adaptee.insert(document as Map<*, *>?, params, callBackFunction)
    }

    @JSFunction
    fun destroy(docId: String?, paramsOrCallBack: Any?, possibleCallBack: Any?) {
        val (params, callBackFunction) = getParamsAndAsFunction(paramsOrCallBack, possibleCallBack)
        adaptee.destroy(docId, params, callBackFunction)
    }

    @JSFunction
    fun view(designDocName: String?, viewName: String?, paramsOrCallBack: Any?, possibleCallBack: Any?) {
        val (params, callBackFunction) = getParamsAndAsFunction(paramsOrCallBack, possibleCallBack)
        adaptee.view(designDocName, viewName, params, callBackFunction)
    }

    @JSFunction
    fun list(designDocName: String?, viewName: String?, listFuncName: String?, paramsOrCallBack: Any?, possibleCallBack: Any?) {
        val (params, callBackFunction) = getParamsAndAsFunction(paramsOrCallBack, possibleCallBack)
        adaptee.list(designDocName, viewName, listFuncName, params, callBackFunction)
    }

    /**
     * Takes no positional arguments of its own; everything besides the callback travels in params.
     */
    @JSFunction
    fun replicate(paramsOrCallBack: Any?, possibleCallBack: Any?) {
        val (params, callBackFunction) = getParamsAndAsFunction(paramsOrCallBack, possibleCallBack)
        adaptee.replicate(params, callBackFunction)
    }



    /**
     * Here the callback position is fixed, with no optional-params shuffling. The inner call
     * passes Map-typed arguments, so it resolves to the Map overload in AsDatabaseCommonAdapter
     * rather than calling itself. The as? casts yield null only when the argument itself was null.
     */
    @JSFunction
    fun saveAttachment(docData: NativeObject?, attachmentData: NativeObject?, callBackFunction: Function?) {
        @Suppress("UNCHECKED_CAST")
        saveAttachment(docData as? Map<*, *>, attachmentData as? Map<*, *>, callBackFunction)
    }

    /**
     * Surfaces to scripts as the read-only property url, served by the adapter default.
     */
    @Suppress("NOTHING_TO_INLINE")
    @get:JSGetter
    override val url get() = super.url

    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun addDocListener(docIdToListen: String?, function: Function?): String? {
        return super.addDocListener(docIdToListen, function)
    }

    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun removeDocListener(docListenerId: String?) {
        super.removeDocListener(docListenerId)
    }

    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun removeFpTypeListener(fpTypeListenerId: String?) {
        super.removeFpTypeListener(fpTypeListenerId)
    }

    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun addFpTypeListener(fpTypeToListen: String?, function: Function?): String? {
        return super.addFpTypeListener(fpTypeToListen, function)
    }

    @Deprecated("Performance issues prone api are deprecated and will be removed")
    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun addEventListener(event: String?, function: Function?): String? {
        return super.addEventListener(event, function)
    }

    @Deprecated("Performance issues prone api are deprecated and will be removed")
    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun removeEventListener(listenerId: String?) {
        super.removeEventListener(listenerId)
    }

    @Deprecated("Performance issues prone api are deprecated and will be removed")
    @Suppress("NOTHING_TO_INLINE")
    @JSFunction
    override fun removeAllEventListeners() {
        super.removeAllEventListeners()
    }

    /**
     * requestParams is Any? rather than NativeObject, so whatever the script passes reaches the
     * adapter unconverted.
     */
    @JSFunction
    override fun request(requestParams: Any?, function: Function?) {
        super<AsDatabaseCommonAdapter>.request(requestParams, function)
    }


    @get:JSGetter
    override val name: String? get() {
        return super<AsDatabaseCommonAdapter>.name
    }

    /**
     * The adaptee comes from the inherited createAdaptee.
     */
    override fun createAdaptee() = super.createAdaptee()

    /**
     * Rhino's defineClass uses a method named jsConstructor as the script-side constructor; it is
     * empty, so new in a script sets up nothing beyond the base class.
     */
    override fun jsConstructor() {}
}
