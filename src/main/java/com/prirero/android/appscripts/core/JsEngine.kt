/*
 * Defines the abstract bridge to a script engine. Subclasses supply the executor, timeouts,
 * argument wrapping and conversion of script functions, while this class builds pending wrappers
 * bound to the executor's event loop and creates adapters for self-adapting objects. Adapter
 * creation runs newJsAdapter, then newObject, then jsAdapterCreator (createJsAdapter by default),
 * after which the adaptee is assigned. One process-wide engine lives in the companion and falls
 * back to RhinoJsEngine on first access unless a test engine was set.
 */
package com.prirero.android.appscripts.core

import android.annotation.SuppressLint
import androidx.annotation.VisibleForTesting
import com.google.common.base.MoreObjects
import com.prirero.android.appscripts.core.changetracker.AsChangesPendingListener
import com.prirero.android.appscripts.core.context.JsObject
import com.prirero.android.appscripts.core.context.JsObjectSelfAdapter
import com.prirero.android.appscripts.core.jscallback.AsFunction
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener
import com.prirero.android.appscripts.core.jscallback.AsFunctionWithResources
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingListener
import com.prirero.android.appscripts.core.utils.AsObjectFactory
import com.prirero.android.appscripts.rhino.RhinoJsEngine
import com.prirero.android.appscripts.rhino.TimeOutProvider
import com.prirero.android.helpers.getClassGenericArgument
import java.util.concurrent.ExecutionException
import kotlin.jvm.JvmStatic
import timber.log.Timber

/**
 * F is the engine's script-function type accepted by toAsFunction, and A is what wrapArgsToJs
 * produces for an argument list.
 */
abstract class JsEngine<F : Any, A> protected constructor() {
    abstract val asExecutor: AsExecutor
    abstract val timeOutProvider: TimeOutProvider<F>
    abstract val adapterInstanceFactory: AsObjectFactory<JsObjectAdapter<*>>
    abstract fun wrapArgsToJs(vararg javaObjectsToWrap: Any?): A
    abstract fun wrapToJs(arg: Any?): Any?

    abstract val undefined: Any
    abstract fun isUndefined(objToCheck: Any?): Boolean

    @Throws(ExecutionException::class)
    fun reInitExecutor() {
        asExecutor.reInitInstance()
    }

    @Throws(ExecutionException::class)
    fun killExecutor() {
        asExecutor.killInstance()
    }

    /**
     * Each wrapper captures whichever event-loop service asExecutor reports at the moment of the
     * call, so wrappers created at different times may target different services.
     */
    fun toPendingFunction(asFunction: AsFunction): AsPendingFunction {
        return AsPendingFunction(asFunction, asExecutor.currentEventLoopExecutorService)
    }

    fun toPendingListener(asFunction: AsFunctionListener): AsPendingListener {
        return AsPendingListener(asFunction, asExecutor.currentEventLoopExecutorService)
    }

    fun toChangesListener(asFunction: AsFunctionListener, name: String): AsChangesPendingListener {
        return AsChangesPendingListener(asFunction, name, asExecutor.currentEventLoopExecutorService)
    }

    abstract fun toAsFunction(jsFunct: F?): AsFunctionWithResources

    abstract fun toAsFunctionListener(jsFunct: F?): AsFunctionListener

    /**
     * This is a bound reference to createJsAdapter; jsAdapterCreator starts from it, and tests can
     * swap the creator through its test-only setter.
     */
    val defaultJsAdapterCreator: (Class<JsObjectSelfAdapter>) -> JsObjectAdapter<JsObjectSelfAdapter> = this::createJsAdapter
    @set:VisibleForTesting
    var jsAdapterCreator: (Class<JsObjectSelfAdapter>) -> JsObjectAdapter<JsObjectSelfAdapter> = defaultJsAdapterCreator

    @Suppress("UNCHECKED_CAST")
    fun <J : JsObjectSelfAdapter> newObject(asClass: Class<J>): JsObjectAdapter<J> = jsAdapterCreator.invoke(asClass as Class<JsObjectSelfAdapter>) as JsObjectAdapter<J>

    @SuppressLint("VisibleForTests")
    fun <J : JsObjectSelfAdapter> newJsAdapter(adapter: J): JsObjectAdapter<J> = newJsAdapter(adapter, adapter.javaClass)

    @SuppressLint("VisibleForTests")
    fun <J : JsObjectSelfAdapter> newJsAdapter(asObjectToAdapt: J, asClassToAdapt: Class<J>): JsObjectAdapter<J> {
        val jsAdapter: JsObjectAdapter<J> = newObject(asClassToAdapt)
        jsAdapter.adaptee = asObjectToAdapt
        return jsAdapter
    }

    protected abstract fun <J : JsObjectSelfAdapter> createJsAdapter(asClass: Class<J>): JsObjectAdapter<J>

    // The adapter class name is derived from the adaptee's canonical name.
    @Suppress("UNCHECKED_CAST")
    protected fun <J : JsObjectSelfAdapter> createNameBasedJsAdapter(asClass: Class<J>, jsAdapterSubPackage: String, jsAdapterClassPrefix: String): JsObjectAdapter<J> {
        val adapterClazz: Class<*>
        val asClassName = asClass.canonicalName
        // Every occurrence is replaced: with arguments ".x." and ".Js",
        // com.prirero.android.appscripts.core.context.ui.AsAlertDialog becomes
        // com.prirero.android.appscripts.x.context.ui.JsAlertDialog, and a package segment
        // starting with "As" would change too.
        val adapterClassName = asClassName
                .replace(".core.", jsAdapterSubPackage)
                .replace(".As", jsAdapterClassPrefix)
        // Class.forName throws ClassNotFoundException when no class has the derived name, and
        // nothing here catches it.
        adapterClazz = Class.forName(adapterClassName)
        // Checking before instantiating makes a mismatched adapter fail with IllegalStateException
        // instead of a later cast error.
        validateAdapterClass(adapterClazz, asClass)
        val adapter = adapterInstanceFactory.newObject(adapterClazz as Class<JsObjectAdapter<*>>)

        return adapter as JsObjectAdapter<J>
    }

    protected open fun <J : JsObject> validateAdapterClass(adapterClass: Class<*>, asClass: Class<J>) {
        val adapteeClassFromAdapter = adapterClass.getClassGenericArgument()
        // This is an equality test, so an adapter declared for a superclass or subclass of asClass
        // is rejected.
        if (asClass != adapteeClassFromAdapter) {
            throw IllegalStateException("$adapterClass is not adapting $asClass, but $adapteeClassFromAdapter")
        }
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("id", hashCode())
                .toString()
    }

    companion object {

        private var _jsEngine: JsEngine<*, *>? = null
        // Falls back to the Rhino engine when none has been set.
        private val jsEngine: JsEngine<*, *>?
            get() {
                // The first read with nothing set installs RhinoJsEngine and logs a warning once;
                // later reads return the same engine.
                if (_jsEngine == null) {
                    _jsEngine = RhinoJsEngine
                    Timber.w("JS runtime is $_jsEngine")
                }
                return _jsEngine
            }

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun getInstance(): JsEngine<Any, *> = jsEngine!! as JsEngine<Any, *>

        @VisibleForTesting
        fun setJsEngineForTests(testJsEngine: JsEngine<*, *>) {
            _jsEngine = testJsEngine
        }
    }
}
