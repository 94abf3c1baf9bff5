package com.prirero.android.appscripts.core.jscallback

/**
 * A script function registered as a listener: it may be called back any number of times.
 */
interface AsFunctionListener : AsFunction
