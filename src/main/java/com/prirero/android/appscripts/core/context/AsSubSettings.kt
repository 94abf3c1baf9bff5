/*
 * Wraps a property map and answers lookups through AsSettings, taking either one String key or a
 * list of keys.
 */
package com.prirero.android.appscripts.core.context

class AsSubSettings(
        var properties: Map<String, Any>
) : JsObject, JsObjectSelfAdapter {

    fun toObject(): Map<String, Any> = properties

    operator fun get(props: Any?): Any? {
        if (props is String) return AsSettings.getParam(props, properties)
        return AsSettings.getParamList(props as List<String>, properties)
    }

}
