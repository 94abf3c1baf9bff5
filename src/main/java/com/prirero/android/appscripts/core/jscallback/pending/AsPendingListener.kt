/*
 * A JavaScript callback waiting to be invoked, compared by an id generated for each instance
 * rather than by the function it wraps, so it can act as a key in hash-based collections.
 */
package com.prirero.android.appscripts.core.jscallback.pending

import com.couchbase.lite.Misc
import com.google.common.base.MoreObjects
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener
import java.util.concurrent.ScheduledExecutorService

/**
 * Represents a Listener callback that must be called by JavaScript.
 */
open class AsPendingListener(asFunctionToCallBack: AsFunctionListener, initialExecutorService: ScheduledExecutorService) :
    AsPendingFunction(asFunctionToCallBack, initialExecutorService) {

    /**
     * Generated once at construction; equals, hashCode and toString all use it, so two listeners
     * wrapping the same function are still unequal.
     */
    val id = Misc.CreateUUID()

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is AsPendingListener) {
            return false
        }
        val otherAsListener = other

        return id == otherAsListener.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this).add("id", id).toString()
    }
}
