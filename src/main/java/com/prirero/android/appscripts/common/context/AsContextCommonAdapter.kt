/*
 * Exposes an AsContext, created by createAdaptee, to scripts as the object from which env, event,
 * app and device are read. The getters return adaptee values with no wrapping. request and the
 * test helpers forward their callback after toAsFunction. The two @VisibleForTesting members only
 * pass their arguments through to adaptee's matching methods.
 */
package com.prirero.android.appscripts.common.context

import androidx.annotation.VisibleForTesting
import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.AsContext
import com.prirero.android.appscripts.core.context.JsObjectSelfAdapter
import java.lang.reflect.InvocationTargetException
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

interface AsContextCommonAdapter<F> : JsObjectCommonAdapter<AsContext, F> {
    override fun createAdaptee(): AsContext {
        return AsContext()
    }

    @get:JSGetter
    val env: String?
        get() {
            return adaptee.env
        }

    /**
     * These getters declare no type, so event, app and device take whatever type adaptee returns.
     * Note that app reads adaptee.asApp, not adaptee.app.
     */
    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val event
        get() = adaptee.event

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val app
        get() = adaptee.asApp
    
    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    val device
        get() = adaptee.device
        
    @JSFunction
    fun request(requestParams: Any?, callBackFunction: F?) {
        adaptee.request(requestParams, toAsFunction(callBackFunction))
    }

    @VisibleForTesting
    @JSFunction
    @Throws(ClassNotFoundException::class)
    fun createAsModelClassForTest(asFullClassName: String): JsObjectAdapter<out JsObjectSelfAdapter> {
        val model = adaptee.createAsModelClassForTest(asFullClassName)
        return model
    }

    @VisibleForTesting
    @JSFunction
    fun executeCallBackWithIncomingArg(argToReturnFromCallBack: Any?, callBackFunction: F?) {
        adaptee.executeCallBackWithIncomingArg(argToReturnFromCallBack, toAsFunction(callBackFunction))
    }
}
