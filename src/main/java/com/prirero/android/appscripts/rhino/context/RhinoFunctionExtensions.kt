package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.core.jscallback.AsFunction
import com.prirero.android.appscripts.rhino.RhinoJsEngine
import org.mozilla.javascript.Function

/**
 * The script function as an AsFunction bound to the current event loop's context and scope; a
 * missing function gives an AsFunction that calls nothing.
 */
internal fun Function?.toAsFunction(): AsFunction = RhinoJsEngine.toAsFunction(this)
