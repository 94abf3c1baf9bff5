/*
 * Exposes setTimeout and clearTimeout to scripts as static JS functions, registered in each scope
 * through ScopeFunctionsProvider. Both forward to the timeout provider of the current JsEngine
 * instance.
 */
package com.prirero.android.appscripts.rhino;

import com.prirero.android.appscripts.core.JsEngine;
import com.prirero.android.appscripts.rhino.utils.ScopeFunctionsProvider;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class RhinoTimeOutProvider extends TimeOutProvider<Function> implements ScopeFunctionsProvider {

    public RhinoTimeOutProvider(JsEngine<Function, ?> engine) {
        super(engine);
    }

    @JSStaticFunction
	public static int setTimeout(Function fun, Double timeout) throws Throwable {
        return JsEngine.getInstance().getTimeOutProvider().setTimeout(fun, timeout);
	}

    @JSStaticFunction
	public static void clearTimeout(int timeoutId) {
        JsEngine.getInstance().getTimeOutProvider().clearTimeout(timeoutId);
    }
}
