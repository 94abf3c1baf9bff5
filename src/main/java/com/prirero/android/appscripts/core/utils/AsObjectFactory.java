package com.prirero.android.appscripts.core.utils;

import java.lang.reflect.InvocationTargetException;

/**
 * Creates the engine's script-visible objects of a given class.
 */
public interface AsObjectFactory<T> {

    <X extends T> X newObject(Class<X> asClass) throws IllegalAccessException, InvocationTargetException, InstantiationException;
}
