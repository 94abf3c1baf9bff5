package com.prirero.android.appscripts.rhino

import androidx.annotation.VisibleForTesting
import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.JsObject
import com.prirero.android.appscripts.core.jscallback.AsFunction
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener
import com.prirero.android.helpers.getClassGenericArgument
import org.mozilla.javascript.Function
import org.mozilla.javascript.ScriptableObject

abstract class AsScriptableObject<T : JsObject> : ScriptableObject(), JsObjectAdapter<T> {

    /**
     * The string representation of undefined to allow comparison.
     */
    private val undefined_string = "undefined"

    /**
     * Access to Rhino Engines.
     */
    val jsEngine: RhinoJsEngine
        get() = RhinoJsEngine

    /**
     * The real java object being adapted.
     */
    @set:VisibleForTesting
    override var adaptee: T = createAdaptee()

    /**
     * Factory of adaptee (objects) instances.
     */
    protected abstract fun createAdaptee(): T

    @Throws(IllegalAccessException::class, InstantiationException::class)
    private fun createAdapteeReflectionBased(): T {
        return this.getClassGenericArgument<Any>().newInstance() as T
    }

    /**
     * Uses the runtime class, so scripts see the concrete subclass name rather than this base.
     */
    override fun getClassName(): String {
        return javaClass.simpleName
    }

    /**
     * Creates an Async Function from an JS function.
     *
     * @param callBackFunction The function received from the page
     * @return The async function
     */
    fun toAsFunction(callBackFunction: Function?): AsFunction {
        // The function is bound to the executor's context and scope current at this call.
        return jsEngine.toAsFunction(callBackFunction)
    }

    /**
     * Creates an Async Listener from an JS function.
     *
     * @param callBackFunction The function received from the page
     * @return The async listener
     */
    fun toAsFunctionListener(callBackFunction: Function?): AsFunctionListener {
        return jsEngine.toAsFunctionListener(callBackFunction)
    }

    /**
     * The callback is obtained as an Object instead of a Function, when reading it from a method or property of a JS Object.
     *
     *
     * 	var obj = {
     * more: { moreCallback: function cb() {} },
     * onEnd: function end() {},
     * onError: function err() {}
     * }
     *
     *
     *  calling obj.onError(); will get a Function. Calling obj.more.moreCallback() will get an Object that then can be parsed toAsListener or toAsFunction
     */
    fun toAsFunctionWhenReadFromJsObject(callBackFuncFromJsObject: Any?): AsFunction {
        return toAsFunction(callBackFuncFromJsObject as Function?)
    }

    abstract fun jsConstructor()

    companion object {

        private const val serialVersionUID = -62713799962997448L
    }
}
