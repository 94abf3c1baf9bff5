package com.prirero.android.appscripts.rhino.utils

import org.mozilla.javascript.FunctionObject
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.annotations.JSStaticFunction
import java.lang.reflect.Modifier

/**
 * A class whose static @JSStaticFunction methods become global functions of a scope (for example
 * setTimeout and clearTimeout).
 */
interface ScopeFunctionsProvider {

    companion object {

        /**
         * Defines each public static @JSStaticFunction method of the class as a function of the
         * scope, under the annotation's name or else the method's name.
         */
        @JvmStatic
        fun register(scope: ScriptableObject, providerClass: Class<out ScopeFunctionsProvider>) {
            for (method in providerClass.methods) {
                val annotation = method.getAnnotation(JSStaticFunction::class.java) ?: continue
                if (!Modifier.isStatic(method.modifiers)) {
                    continue
                }
                val name = if (annotation.value.isEmpty()) method.name else annotation.value
                val function = FunctionObject(name, method, scope)
                scope.defineProperty(name, function, ScriptableObject.DONTENUM)
            }
        }
    }
}
