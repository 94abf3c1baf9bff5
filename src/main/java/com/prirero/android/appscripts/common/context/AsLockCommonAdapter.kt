/*
 * Exposes an AsLock to script through Rhino-annotated members. The four queries return the
 * adaptee's answers directly, while lock and setNewLock first convert the script callback of type
 * F with toAsFunction.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsLock
import org.mozilla.javascript.annotations.JSFunction

interface AsLockCommonAdapter<F: Any> : JsObjectCommonAdapter<AsLock, F> {

    override fun createAdaptee(): AsLock {
        return AsLock()
    }

    @JSFunction fun isLockEnabled() = adaptee.isLockEnabled()

    @JSFunction fun isLockScreenShown() = adaptee.isLockScreenShown()

    @JSFunction fun isLockSet() = adaptee.isLockSet()

    @JSFunction fun remainingAttempts() = adaptee.remainingAttempts()

    /**
     * A null callback still goes through toAsFunction, and the result of that conversion is what
     * the adaptee receives.
     */
    @JSFunction fun lock(callBackFunction: F?) = adaptee.lock(toAsFunction(callBackFunction))

    @JSFunction fun setNewLock(callBackFunction: F?) = adaptee.setNewLock(toAsFunction(callBackFunction))
}
