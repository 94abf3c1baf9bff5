/*
 * A singleton Rhino implementation of JsEngine. It turns Rhino Functions into RhinoAsFunction
 * callbacks bound to the executor's current context and scope, and wraps Java values for scripts.
 * It also decides what counts as undefined and finds adapter classes by naming convention. Adapter
 * classes must also extend AsScriptableObject.
 */
package com.prirero.android.appscripts.rhino

import com.annimon.stream.Stream
import com.prirero.android.appscripts.core.JsEngine
import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.JsObject
import com.prirero.android.appscripts.core.context.JsObjectSelfAdapter
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener
import com.prirero.android.appscripts.core.utils.AsObjectFactory
import com.prirero.android.appscripts.rhino.jscallback.RhinoAsFunction
import com.prirero.android.appscripts.rhino.utils.RhinoAsObjectFactory
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

object RhinoJsEngine : JsEngine<Function, Array<Any>>() {

    /**
     * Compared in isUndefined, so the literal text "undefined" is treated the same as a real
     * undefined value.
     */
    private var undefined_string = "undefined"

    override val timeOutProvider: RhinoTimeOutProvider

    override val adapterInstanceFactory: AsObjectFactory<JsObjectAdapter<*>>

    /**
     * Both vals are assigned once here; the timeout provider keeps this engine to convert script
     * functions into callbacks.
     */
    init {
        this.timeOutProvider = RhinoTimeOutProvider(this)
        this.adapterInstanceFactory = RhinoAsObjectFactory as AsObjectFactory<JsObjectAdapter<*>>
    }

    /**
     * Read on every access rather than cached, so context and scope reflect the executor at the
     * moment of the call.
     */
    override val asExecutor: RhinoAsExecutor
        get() = RhinoAsExecutor.getInstance()

    override val undefined: Any
        get() = Undefined.instance

    override// fast path
    // check undefined string
    // check actual undefined (uninitialized global)
    fun isUndefined(objToCheck: Any?): Boolean {
        // Either check is enough: the string "undefined" returns true, and so does
        // Undefined.instance.
        return objToCheck == undefined_string || Undefined.isUndefined(objToCheck)
    }

    override fun toAsFunction(jsFunct: Function?): RhinoAsFunction {
        // The context and scope are captured now, so the callback later runs against them and not
        // against whatever is current at call time.
        val initialContext = asExecutor.context
        val initialScope = asExecutor.scope

        return toAsFunction(jsFunct, initialContext, initialScope)
    }

    fun toAsFunction(jsFunct: Function?, initialContext: Context, initialScope: ScriptableObject): RhinoAsFunction {
        return RhinoAsFunction(jsFunct, initialContext, initialScope)
    }

    override fun toAsFunctionListener(jsFunct: Function?): AsFunctionListener {
        // Listeners use the same RhinoAsFunction type as plain functions, which is therefore
        // assignable to AsFunctionListener.
        return toAsFunction(jsFunct)
    }

    override fun wrapArgsToJs(vararg javaObjectsToWrap: Any?): Array<Any> {
        // Each argument is wrapped in order through wrapToJs, so (1, "a") yields a two-element
        // array; a null vararg array gives an empty array through Stream.ofNullable.
        return Stream.ofNullable(javaObjectsToWrap).map { arg -> this.wrapToJs(arg) }.toArray()
    }

    override// Convert from java to native reflection...
    fun wrapToJs(arg: Any?): Any? {
        // Rhino's javaToJS wraps the value for use in the executor's scope.
        return Context.javaToJS(arg, asExecutor.scope)
    }

    override fun <J : JsObjectSelfAdapter> createJsAdapter(asClass: Class<J>): JsObjectAdapter<J> {
        return createRhinoNameBasedAdapter(asClass)
    }

    private fun <J : JsObjectSelfAdapter> createRhinoNameBasedAdapter(asClass: Class<J>): JsObjectAdapter<J> {
        // Hands the Rhino package segment and the RhinoAs class prefix to the base class's
        // name-based adapter lookup.
        return createNameBasedJsAdapter(asClass, ".rhino.", ".RhinoAs")
    }

    override fun <J : JsObject> validateAdapterClass(adapterClass: Class<*>, asClass: Class<J>) {
        super.validateAdapterClass(adapterClass, asClass)
        // Runs after the base checks; an adapter that is not an AsScriptableObject fails with an
        // IllegalStateException naming both classes.
        if (!AsScriptableObject::class.java.isAssignableFrom(adapterClass)) {
            throw IllegalStateException("$adapterClass adapting $asClass must extends AsScriptableObject")
        }
    }
}
