/*
 * Exposes lock-screen queries and actions to Rhino scripts by forwarding each call to the
 * AsLockCommonAdapter defaults over an AsLock adaptee. The three is-methods answer synchronously
 * with a Boolean, while lock and setNewLock take a Rhino Function callback.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsLockCommonAdapter
import com.prirero.android.appscripts.core.context.AsLock
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction

class RhinoAsLock : AsScriptableObject<AsLock>(),
    AsLockCommonAdapter<Function> {

    @JSFunction
    override fun isLockSet(): Boolean {
        return super.isLockSet()
    }

    @JSFunction
    override fun isLockEnabled(): Boolean {
        return super.isLockEnabled()
    }

    @JSFunction
    override fun isLockScreenShown(): Boolean {
        return super.isLockScreenShown()
    }

    @JSFunction
    override fun lock(function: Function?) {
        super.lock(function)
    }

    @JSFunction
    override fun setNewLock(function: Function?) {
        super.setNewLock(function)
    }

    /**
     * The return type is inferred from the adapter's remainingAttempts, so changing that signature
     * changes what scripts receive.
     */
    @JSFunction
    override fun remainingAttempts() = super.remainingAttempts()

    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}

}
