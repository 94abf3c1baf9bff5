/*
 * Creates script-visible instances of AsScriptableObject subclasses in the Rhino scope held by the
 * RhinoAsExecutor singleton. The first time a class is requested in a scope, newObject registers
 * it with ScriptableObject.defineClass and records it in that scope's list, so later calls only
 * construct. Scope and context are fetched anew on each call.
 */
package com.prirero.android.appscripts.rhino.utils

import com.prirero.android.appscripts.core.utils.AsObjectFactory
import com.prirero.android.appscripts.rhino.AsScriptableObject
import com.prirero.android.appscripts.rhino.RhinoAsExecutor
import java.lang.reflect.InvocationTargetException
import java.util.WeakHashMap
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

object RhinoAsObjectFactory : AsObjectFactory<AsScriptableObject<*>> {
    // Classes already defined in each top-level scope
    private val perScopeRegisteredToExposeJavaClasses: MutableMap<Scriptable?, ArrayList<Class<out AsScriptableObject<*>>>> =
        WeakHashMap()

    @Throws(
        IllegalAccessException::class,
        InvocationTargetException::class,
        InstantiationException::class
    )
    override fun <T : AsScriptableObject<*>> newObject(asClass: Class<T>): T {
        val topScope = topLevelScope
        val currentContext = currentContext

        // Locked so two threads cannot both find the class missing and define it twice in the same
        // scope.
        synchronized(perScopeRegisteredToExposeJavaClasses) {
            var registeredToExposedClassesList = perScopeRegisteredToExposeJavaClasses[topScope]

            // The first call for a scope starts its list; the weak map lets the list go once
            // nothing else holds that scope.
            if (registeredToExposedClassesList == null) {
                registeredToExposedClassesList = ArrayList()
                perScopeRegisteredToExposeJavaClasses[topScope] = registeredToExposedClassesList
            }

            if (!registeredToExposedClassesList.contains(asClass)) {
                ScriptableObject.defineClass(topScope, asClass)
                registeredToExposedClassesList.add(asClass)
            }
        }

        return createNewJsObjectFromJavaClass(asClass, topScope, currentContext)
    }

    private fun <T : AsScriptableObject<*>> createNewJsObjectFromJavaClass(
        asClass: Class<T>, topScope: Scriptable, context: Context
    ): T {
        // Calls the JavaScript constructor that defineClass installed, looked up under the class's
        // simple name, then casts the new object back to T.
        return context.newObject(topScope, asClass.simpleName) as T
    }

    private val currentContext: Context
        get() {
            val asExecutor = RhinoAsExecutor.getInstance()
            return asExecutor.context
        }

    private val topLevelScope: Scriptable
        get() {
            val asExecutor = RhinoAsExecutor.getInstance()
            return asExecutor.scope
        }
}
