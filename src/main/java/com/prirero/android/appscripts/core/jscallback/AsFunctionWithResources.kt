package com.prirero.android.appscripts.core.jscallback

/**
 * A script function that holds engine resources, released by freeResources once it will not be
 * called any more.
 */
interface AsFunctionWithResources : AsFunction {

    fun freeResources()
}
