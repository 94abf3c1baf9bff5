package com.prirero.android.helpers

import java.lang.reflect.ParameterizedType

/**
 * The class given as the first type argument where this class (or the nearest generic superclass)
 * extends a generic class, e.g. `AsFooAdapter : JsAdapter<AsFoo>` gives `AsFoo`.
 *
 * @throws IllegalStateException when no superclass has a class as type argument
 */
fun Class<*>.getClassGenericArgument(): Class<*> {
    var current: Class<*>? = this
    while (current != null && current != Any::class.java) {
        val superType = current.genericSuperclass
        if (superType is ParameterizedType) {
            val argument = superType.actualTypeArguments[0]
            if (argument is Class<*>) return argument
            if (argument is ParameterizedType) return argument.rawType as Class<*>
        }
        current = current.superclass
    }
    throw IllegalStateException("$this has no generic superclass with a class argument")
}

/** [Class.getClassGenericArgument] for the runtime class of this object. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.getClassGenericArgument(): Class<T> = javaClass.getClassGenericArgument() as Class<T>
