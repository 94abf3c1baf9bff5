package com.prirero.android.appscripts.core.jscallback

/**
 * A script function that Java code can call back.
 */
interface AsFunction {

    /**
     * Calls the function with the given Java arguments and returns its result.
     */
    fun call(vararg args: Any?): Any?

    companion object {
        /**
         * Calls nothing and returns null; stands in when a script passed no callback.
         */
        @JvmField
        val Empty: AsFunction = object : AsFunction {
            override fun call(vararg args: Any?): Any? = null

            override fun toString(): String = "AsFunction.Empty"
        }
    }
}
