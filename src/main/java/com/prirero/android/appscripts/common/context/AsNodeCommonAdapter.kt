/*
 * Lets script read an AsNode's URL, database URL and uuid as properties, because Rhino maps
 * @JSGetter getX methods to properties. It also lets script send requests and manage event
 * listeners. The request callback is converted with toAsFunction, while listeners go through
 * toAsFunctionListener; addEventListener returns the adaptee's string id, and removeEventListener
 * takes an id string.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsNode
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

interface AsNodeCommonAdapter<F: Any> : JsObjectCommonAdapter<AsNode, F> {

    override fun createAdaptee(): AsNode {
        return AsNode()
    }

    @JSGetter fun getUrl(): String? = adaptee.getUrl()

    @JSGetter fun getDbUrl(): String? = adaptee.getDbUrl()

    @JSGetter fun getUuid(): String? = adaptee.getUuid()

    /**
     * The block body returns Unit, so script gets no value back from request itself.
     */
    @JSFunction fun request(requestParams: Any?, callBackFunction: F?) {
        adaptee.request(requestParams, toAsFunction(callBackFunction))
    }

    @JSFunction fun addEventListener(event: String?, function: F?): String? =
        adaptee.addEventListener(event, toAsFunctionListener(function))

    @JSFunction fun removeEventListener(eventID: String?) = adaptee.removeEventListener(eventID)

    @JSFunction fun removeAllEventListeners() = adaptee.removeAllEventListeners()
}
