/*
 * Makes ctx.event usable from Rhino scripts, with every member forwarding to AsEventCommonAdapter.
 * Members are re-declared here so that Rhino reads its getter and function annotations on this
 * class. Script callbacks arrive as Rhino Function, the adapter's callback type. Script objects
 * arrive as NativeObject, which Rhino implements as a Map, so they are cast and passed to the
 * adapter's Map-based members.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsEventCommonAdapter
import com.prirero.android.appscripts.core.context.AsEvent
import com.prirero.android.appscripts.rhino.AsScriptableObject
import java.lang.reflect.InvocationTargetException
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

/**
 * Rhino face of AsEvent (ctx.event). Script objects arrive as NativeObject and are handed on to
 * the Map-based members of the common adapter.
 */
class RhinoAsEvent : AsScriptableObject<AsEvent>(), AsEventCommonAdapter<Function> {

    /**
     * The object shared by all scripts of the event is a plain JS object of the current scope.
     */
    override fun sharedCreator(): Function0<Any> = {
        jsEngine.asExecutor.context.newObject(jsEngine.asExecutor.scope)
    }

    @get:JSGetter
    override val shared get() = super.shared

    @get:JSGetter
    override val eid get() = super.eid

    @get:JSGetter
    override val appeid get() = super.appeid

    @get:JSGetter
    override val uuid get() = super.uuid

    @get:JSGetter
    override val pid get() = super.pid

    @get:JSGetter
    override val actcode get() = super.actcode

    @get:JSGetter
    override val shortcode get() = super.shortcode

    /**
     * Written as get-prefixed functions rather than vals because Rhino derives the property name
     * by dropping get. Scripts therefore read ctx.event.isInOnlineOnlyMode.
     */
    @JSGetter
    override fun getIsInOnlineOnlyMode() = super.getIsInOnlineOnlyMode()

    @JSGetter
    override fun getIsUsingInstantActivation() = super.getIsUsingInstantActivation()

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val datetime get() = super.datetime

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val settings get() = super.settings

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val mustache get() = super.mustache

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val db get() = super.db

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val lock get() = super.lock

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val actPax get() = super.actPax

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val node get() = super.node

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val invitations get() = super.invitations

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val caches get() = super.caches

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val localNotifications get() = super.localNotifications

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val i18n get() = super.i18n

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val ui get() = super.ui

    /**
     * The callback is the script's Rhino Function and may be null when the script passes none.
     * Making it callable is left to the common adapter.
     */
    @JSFunction
    override fun openParentEvent(callBackFunction: Function?) = super.openParentEvent(callBackFunction)

    @JSFunction
    override fun isParentEventActivated() = super.isParentEventActivated()

    /**
     * The flag is forwarded as is, including null, for the adapter to interpret.
     */
    @JSFunction
    override fun replicate(replicate: Boolean?) = super.replicate(replicate)

    /**
     * Both signal listener functions take the signal type, an app script path and a callback.
     * Removal passes the same three values so the adapter can match the earlier registration.
     */
    @JSFunction
    override fun addSignalListener(signalType: String?, appScriptPath: String?, callBackFunction: Function?) =
        super.addSignalListener(signalType, appScriptPath, callBackFunction)

    @JSFunction
    override fun removeSignalListener(signalType: String?, appScriptPath: String?, callBackFunction: Function?) =
        super.removeSignalListener(signalType, appScriptPath, callBackFunction)

    /**
     * Not an override: the adapter takes a Map, while Rhino passes script objects as NativeObject.
     * The cast always succeeds because NativeObject is a Map, and a null argument stays null.
     */
    @JSFunction
    fun sendSignal(signal: NativeObject?, callBackFunction: Function?) {
        super.sendSignal(signal as Map<*, *>?, callBackFunction)
    }

    @JSFunction
    fun sendInAppNotification(name: String?, data: NativeObject?) {
        super.sendInAppNotification(name, data as Map<*, *>?)
    }

    /**
     * The adapter's Boolean result is returned to the script unchanged.
     */
    @JSFunction
    fun track(message: String?, props: NativeObject?): Boolean {
        return super.track(message, props as Map<*, *>?)
    }

    /**
     * Declares the reflection exceptions as well, since it reaches the adapter the same way the
     * sub-object getters do.
     */
    @JSFunction
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun revokeAccess(removalMessage: NativeObject?) {
        super.revokeAccess(removalMessage as Map<*, *>?)
    }

    override fun createAdaptee() = super.createAdaptee()

    /**
     * Rhino calls a method named jsConstructor when a script constructs this class. Here it does
     * nothing.
     */
    override fun jsConstructor() {}
}
