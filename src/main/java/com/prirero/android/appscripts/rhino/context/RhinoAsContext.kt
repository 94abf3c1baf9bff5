package com.prirero.android.appscripts.rhino.context

import androidx.annotation.VisibleForTesting
import com.prirero.android.appscripts.common.context.AsContextCommonAdapter
import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.AsContext
import com.prirero.android.appscripts.core.context.JsObjectSelfAdapter
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter
import java.lang.reflect.InvocationTargetException

/**
 * Root Rhino object for AsContext. The app, device and event getters declare reflective exceptions
 * for Java callers.
 */
class RhinoAsContext : AsScriptableObject<AsContext>(), AsContextCommonAdapter<Function> {

    @JSGetter
    override fun getEnv() = super.getEnv()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getApp() = super.getApp()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getDevice() = super.getDevice()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getEvent() = super.getEvent()

    @JSFunction
    override fun request(requestParams: Any?, callBackFunction: Function?) {
        super.request(requestParams, callBackFunction)
    }

    @VisibleForTesting
    @JSFunction
    @Throws(ClassNotFoundException::class)
    override fun createAsModelClassForTest(asFullClassName: String): JsObjectAdapter<out JsObjectSelfAdapter> =
        super.createAsModelClassForTest(asFullClassName)

    @VisibleForTesting
    @JSFunction
    override fun executeCallBackWithIncomingArg(arg: Any?, callbackWasCalled: Function?) {
        super.executeCallBackWithIncomingArg(arg, callbackWasCalled)
    }

    override fun jsConstructor() {}
}
