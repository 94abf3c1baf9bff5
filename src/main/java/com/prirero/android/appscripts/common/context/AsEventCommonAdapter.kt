/*
 * Exposes an AsEvent object to script as a hub. Its getters return the event's sub-objects
 * (datetime, settings, db, ui and others) already wrapped as JsObjectAdapter, and scalar ids pass
 * straight through. Functions forward to the adaptee after converting F callbacks with
 * toAsFunction. The shared value is the only member that needs input from the implementer, which
 * it gets through the abstract sharedCreator. sendSignal, sendInAppNotification, track and
 * revokeAccess carry no @JSFunction, so annotation-based binding does not publish them.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.AsActPax
import com.prirero.android.appscripts.core.context.AsDatabase
import com.prirero.android.appscripts.core.context.AsDatetime
import com.prirero.android.appscripts.core.context.AsEvent
import com.prirero.android.appscripts.core.context.AsEventInvitations
import com.prirero.android.appscripts.core.context.AsInternationalization
import com.prirero.android.appscripts.core.context.AsLocalNotifications
import com.prirero.android.appscripts.core.context.AsLock
import com.prirero.android.appscripts.core.context.AsMustache
import com.prirero.android.appscripts.core.context.AsNode
import com.prirero.android.appscripts.core.context.AsSettings
import com.prirero.android.appscripts.core.context.AsUi
import com.prirero.android.appscripts.core.context.cache.AsCaches
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter
import java.lang.reflect.InvocationTargetException

interface AsEventCommonAdapter<F> : JsObjectCommonAdapter<AsEvent, F> {

    /**
     * Each sub-object getter in this interface carries Throws so that Java callers see the
     * reflective checked exceptions the adaptee's accessor may raise.
     */
    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val datetime: JsObjectAdapter<AsDatetime>?
        get() = adaptee.datetime

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val settings: JsObjectAdapter<AsSettings>?
        get() = adaptee.settings

    /**
     * Each read calls sharedCreator() afresh and passes the resulting factory to getShared. The
     * result is typed as non-null Any.
     */
    @get:JSGetter
    val shared: Any get() = adaptee.getShared(sharedCreator())

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val mustache: JsObjectAdapter<AsMustache>?
        get() = adaptee.mustache

    /**
     * The function form keeps the JVM name getIsInOnlineOnlyMode, as getIsUsingInstantActivation
     * does further down.
     */
    @JSGetter
    fun getIsInOnlineOnlyMode(): Boolean = adaptee.isInOnlineOnlyMode

    @get:JSGetter
    val actcode: String? get() = adaptee.actcode

    @get:JSGetter
    val appeid: String? get() = adaptee.appeid

    /**
     * Abstract, so every implementer must supply the zero-argument factory that shared hands to
     * AsEvent.getShared.
     */
    fun sharedCreator(): Function0<Any>

    @JSFunction
    fun openParentEvent(callBackFunction: F?) {
        adaptee.openParentEvent(toAsFunction(callBackFunction))
    }

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val db: JsObjectAdapter<AsDatabase>?
        get() = adaptee.db

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val lock: JsObjectAdapter<AsLock>?
        get() = adaptee.lock

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val actPax: JsObjectAdapter<AsActPax>?
        get() = adaptee.actPax

    /**
     * The callback is converted with toAsFunction before it is passed on. signalType and
     * appScriptPath go through unchecked, including null.
     */
    @JSFunction
    fun addSignalListener(signalType: String?, appScriptPath: String?, callBackFunction: F?) {
        adaptee.addSignalListener(signalType, appScriptPath, toAsFunction(callBackFunction))
    }

    /**
     * The callback is converted with toAsFunction again, so matching it against the one given to
     * addSignalListener is left to AsEvent.
     */
    @JSFunction
    fun removeSignalListener(signalType: String?, appScriptPath: String?, callBackFunction: F?) {
        adaptee.removeSignalListener(signalType, appScriptPath, toAsFunction(callBackFunction))
    }

    @JSFunction
    fun isParentEventActivated(): Boolean {
        return adaptee.isParentEventActivated()
    }

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val node: JsObjectAdapter<AsNode>?
        get() = adaptee.node

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val invitations: JsObjectAdapter<AsEventInvitations>?
        get() = adaptee.invitations

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val caches: JsObjectAdapter<AsCaches>?
        get() = adaptee.caches

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val localNotifications: JsObjectAdapter<AsLocalNotifications>?
        get() = adaptee.localNotifications

    /**
     * Collapses the nullable flag: null and false both become false, and only true passes true.
     * For example, replicate(null) forwards false.
     */
    @JSFunction
    fun replicate(replicate: Boolean?) {
        adaptee.replicate(replicate == true)
    }

    @JSGetter
    fun getIsUsingInstantActivation(): Boolean = adaptee.isUsingInstantActivation

    @get:JSGetter
    val pid: String? get() = adaptee.pid

    @get:JSGetter
    val uuid: String? get() = adaptee.uuid

    @get:JSGetter
    val shortcode: String? get() = adaptee.shortcode

    @get:JSGetter
    val eid: String? get() = adaptee.eid

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val i18n: JsObjectAdapter<AsInternationalization>?
        get() = adaptee.i18n

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val ui: JsObjectAdapter<AsUi>?
        get() = adaptee.ui

    /**
     * Both parameters default to null, so sendSignal() with no arguments still forwards a null
     * signal and the result of toAsFunction(null).
     */
    fun sendSignal(signal: Map<*, *>? = null, callBackFunction: F? = null) {
        adaptee.sendSignal(signal, toAsFunction(callBackFunction))
    }

    fun sendInAppNotification(name: String?, data: Map<*, *>?) {
        adaptee.sendInAppNotification(name, data)
    }

    /**
     * Returns whatever Boolean the adaptee's track gives back. message and props are not checked.
     */
    fun track(message: String?, props: Map<*, *>?): Boolean {
        return adaptee.track(message, props)
    }

    /**
     * Declares the same reflective checked exceptions as the sub-object getters, so Java callers
     * can catch failures from the adaptee.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun revokeAccess(removalMessage: Map<*, *>?) {
        adaptee.revokeAccess(removalMessage)
    }

    override fun createAdaptee() = AsEvent()
}
