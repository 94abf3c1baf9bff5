/*
 * Exposes an AsDatabase to scripts. createAdaptee builds it with no arguments, and every member
 * forwards to adaptee. Listener registration comes in three pairs: each add method returns a
 * string id and each remove method takes one. The general event pair and removeAllEventListeners
 * are deprecated, while the type and document pairs are not.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsDatabase
import java.nio.charset.CharacterCodingException
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

interface AsDatabaseCommonAdapter<F> : JsObjectCommonAdapter<AsDatabase, F> {
    override fun createAdaptee(): AsDatabase = AsDatabase()

    @get:JSGetter
    val name: String?
        get() = adaptee.name

    @get:JSGetter
    @get:Throws(CharacterCodingException::class)
    val url: String?
        get() = adaptee.url

    @JSFunction
    fun request(requestParams: Any?, callBackFunction: F?) {
        adaptee.request(requestParams, toAsFunction(callBackFunction))
    }

    @JSFunction
    @Deprecated(message = "Performance issues prone api are deprecated and will be removed")
    fun addEventListener(event: String?, function: F?): String? {
        // Unlike the two listener methods below, this one converts the callback with toAsFunction
        // rather than toAsFunctionListener.
        return adaptee.addEventListener(event, (toAsFunction(function)))
    }

    @JSFunction
    fun addFpTypeListener(fpTypeToListen: String?, jsListenerFunction: F?): String? {
        return adaptee.addFpTypeListener(fpTypeToListen, (toAsFunctionListener(jsListenerFunction)))
    }

    @JSFunction
    fun addDocListener(docIdToListen: String?, jsListenerFunction: F?): String? {
        return adaptee.addDocListener(docIdToListen, (toAsFunctionListener(jsListenerFunction)))
    }

    @JSFunction
    @Deprecated(message = "Performance issues prone api are deprecated and will be removed")
    fun removeEventListener(listenerId: String?) {
        adaptee.removeEventListener(listenerId)
    }

    @JSFunction
    fun removeFpTypeListener(fpTypeListenerId: String?) {
        adaptee.removeFpTypeListener(fpTypeListenerId)
    }

    @JSFunction
    fun removeDocListener(docListenerId: String?) {
        adaptee.removeDocListener(docListenerId)
    }

    @JSFunction
    @Deprecated(message = "Performance issues prone api are deprecated and will be removed")
    fun removeAllEventListeners() {
        adaptee.removeAllEventListeners()
    }

    fun saveAttachment(docData: Map<*, *>?, attachmentData: Map<*, *>?, callBackFunction: F?) {
        adaptee.saveAttachment(docData, attachmentData, toAsFunction(callBackFunction))
    }
}
