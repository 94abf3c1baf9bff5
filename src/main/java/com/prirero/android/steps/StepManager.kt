package com.prirero.android.steps

import android.app.Activity
import android.content.Context

/**
 * Reads the user's steps and walked distance from the device's fitness history. Timestamps are in
 * seconds.
 */
interface StepManager {

    /**
     * Asks the user for access to the fitness data when it was not granted yet.
     */
    fun init(activity: Activity)

    fun subscribeActivityToStepData(activity: Activity)

    fun getNumberOfSteps(context: Context, startTimestamp: Long, endTimestamp: Long, callback: StepsManagerCallback)

    fun getDistanceInMeters(context: Context, startTimestamp: Long, endTimestamp: Long, callback: StepsManagerCallback)

    /**
     * Gets the number of steps (an Int) or the distance in meters (a Float), or the error.
     */
    interface StepsManagerCallback {
        fun onValueReady(value: Any)
        fun onValueError(message: String?)
    }
}
