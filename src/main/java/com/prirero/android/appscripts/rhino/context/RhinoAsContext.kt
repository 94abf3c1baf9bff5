/*
 * Exposes an AsContext to Rhino scripts. It is the entry point from which env, app, device and
 * event are read as getters. request forwards untyped parameters to AsContextCommonAdapter. Two
 * functions are marked @VisibleForTesting but remain published to scripts. The app, device and
 * event getters declare reflection exceptions, while env declares none.
 */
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

class RhinoAsContext : AsScriptableObject<AsContext>(), AsContextCommonAdapter<Function> {

    @get:JSGetter
    override val env get() = super.env

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val app get() = super.app

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val device get() = super.device

    @get:JSGetter
    @get:Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override val event get() = super.event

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

    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}
}
