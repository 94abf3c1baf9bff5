/*
 * Backs script setTimeout and clearTimeout. Each timeout becomes a callback scheduled on the
 * engine's executor in the global scope. The resulting future is kept in a map under a random
 * integer id returned to the script. The entry is removed when the job completes, when
 * clearTimeout is called or when clearAll runs.
 */
package com.prirero.android.appscripts.rhino

import com.prirero.android.appscripts.core.JsEngine
import com.prirero.android.appscripts.core.commonjs.ScheduledFutureWithResources
import com.prirero.android.appscripts.core.jscallback.AsFunctionWithResources
import com.prirero.android.helpers.CouchTyper
import com.prirero.android.utils.function.Callback
import java.util.HashMap

abstract class TimeOutProvider<F : Any>(protected val jsEngine: JsEngine<F, *>) {

    /**
     * Maps the ids given to scripts to their scheduled futures.
     */
    private val scheduledJsFutures = HashMap<Int, ScheduledFutureWithResources<*>>()

    @Throws(Throwable::class)
    fun setTimeout(function: F?, delay: Number?): Int {
        // A null function throws IllegalArgumentException before anything is scheduled.
        require(function != null) { "Missing function for timeout" }
        val resources: AsFunctionWithResources = jsEngine.toAsFunction(function)

        // A random non-negative Int below Int.MAX_VALUE.
        val timeoutId = randomInt()
        // The delay is converted to milliseconds as a Long, with 0L passed as the fallback value.
        val delayMs = CouchTyper.toLong(delay, 0L)

        // The completion callback removes the map entry, so finished timeouts do not accumulate.
        val scheduledJsFuture = JsEngine.getInstance()
            .asExecutor
            .scheduleInGlobalScope(resources, Callback { scheduledJsFutures.remove(timeoutId) }, delayMs)
        scheduledJsFutures[timeoutId] = scheduledJsFuture

        return timeoutId
    }

    fun clearTimeout(timeoutId: Number) {
        // The id arrives as a Number, so 12.0 from a script becomes 12; an unknown or already
        // finished id finds nothing and no cancel happens.
        val scheduledJsFuture = scheduledJsFutures.remove(timeoutId.toInt())

        // cancel(false) lets a callback that is already running finish, unlike clearAll, which
        // interrupts.
        scheduledJsFuture?.cancel(false)
    }

    private fun randomInt(): Int {
        return (Math.random() * Integer.MAX_VALUE.toDouble()).toInt()
    }

    fun clearAll() {
        for (scheduledJsFuture in scheduledJsFutures.values) {
            scheduledJsFuture.cancel(true)
        }
        // Cleared after every future is cancelled, so later clearTimeout calls with old ids do
        // nothing.
        scheduledJsFutures.clear()
    }

}
