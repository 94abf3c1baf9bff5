package com.prirero.android.appscripts.rhino.utils

import com.prirero.android.appscripts.core.utils.LoggingCallableDecorator
import com.prirero.android.reporting.reporter.SentryAppScriptsReporter
import java.util.concurrent.Callable
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.WrappedException

/**
 * Sends a failure of a JS task where it belongs: a Java exception thrown from Java code that a
 * script called (Rhino wraps it) goes to the Android project, a script error to the app scripts
 * project, anything else to the Android project.
 */
class RhinoLoggingCallableDecorator<V>(decoratedCallable: Callable<V>) : LoggingCallableDecorator<V>(decoratedCallable) {

    override fun report(throwable: Throwable?, jsScriptName: String?, params: MutableMap<String, Any>?) {
        when (throwable) {
            null -> return
            is WrappedException -> reportToAndroidProject(throwable.wrappedException, throwable)
            is RhinoException -> reportToJsProject(SentryAppScriptsReporter.JsErrorInfo(throwable, jsScriptName, params))
            else -> reportToAndroidProject(throwable, null)
        }
    }
}
