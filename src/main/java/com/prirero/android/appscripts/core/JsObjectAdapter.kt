package com.prirero.android.appscripts.core

/**
 * A script-visible object that wraps (adapts) a plain Java object, the adaptee, for a JS engine.
 */
interface JsObjectAdapter<T> {

    /**
     * The wrapped object every script call is forwarded to.
     */
    var adaptee: T
}
