/*
 * Reads the user's step count and distance from Google Fit history for a time range and reports
 * each total to a callback. init asks the last signed-in Google account for the fitness
 * permissions it lacks, and subscribeActivityToStepData starts recording subscriptions for both
 * data types. getNumberOfSteps and getDistanceInMeters send one-minute-bucket history reads, then
 * pass the response to a parser. The parser sums every bucket's data sets, or the top-level data
 * sets when there are no buckets, skipping manually entered points, and calls onValueReady. A
 * missing account or a failed read goes to onValueError instead.
 */
package com.prirero.android.steps

import android.app.Activity
import android.content.Context

import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse

import java.util.concurrent.TimeUnit

import timber.log.Timber

object StepManagerImpl : StepManager {

    /**
     * Each data point's original stream name is compared with this; matching points are left out
     * of both the step and the distance sums.
     */
    const val MANUALLY_ADDED_DATA_STREAM = "user_input"
    /**
     * Request code passed to GoogleSignIn.requestPermissions; the activity receives the permission
     * outcome under this code.
     */
    const val REQUEST_OAUTH_FITNESS_CODE: Int = 1003

    override fun init(activity: Activity) {
        val fitnessOptions = buildFitnessOptions()
        // Prompts only when permissions are missing, and the prompt is asynchronous, so returning
        // from init does not mean access was granted.
        requestGoogleSignInPermissionsIfMissing(activity, fitnessOptions)
    }

    /**
     * Use returned [FitnessOptions] to try and get user's steps and distance in meters
     */
    @VisibleForTesting
    fun buildFitnessOptions(): FitnessOptions {
        // Step count uses the one-argument overload with the builder's default access, while
        // distance asks explicitly for read access.
        return FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
            .build()
    }

    @VisibleForTesting
    fun requestGoogleSignInPermissionsIfMissing(prireRoActivity: Activity, fitnessOptions: FitnessOptions) {

        if (!hasGoogleSignInPermissions(prireRoActivity, fitnessOptions)) {
            requestGoogleSignInPermissions(prireRoActivity, fitnessOptions)
        }
    }

    @VisibleForTesting
    fun hasGoogleSignInPermissions(activity: Activity, fitnessOptions: FitnessOptions): Boolean {
        // Checks the last signed-in account against every data type and access level listed in
        // fitnessOptions.
        return GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(activity), fitnessOptions)
    }

    @VisibleForTesting
    fun requestGoogleSignInPermissions(activity: Activity, fitnessOptions: FitnessOptions) {
        GoogleSignIn.requestPermissions(
            activity,
            REQUEST_OAUTH_FITNESS_CODE,
            GoogleSignIn.getLastSignedInAccount(activity),
            fitnessOptions
        )
    }

    override fun subscribeActivityToStepData(activity: Activity) {

        subscribeToDataType(prireRoActivity = activity, dataType = DataType.TYPE_STEP_COUNT_DELTA)
        subscribeToDataType(prireRoActivity = activity, dataType = DataType.TYPE_DISTANCE_DELTA)
    }

    @VisibleForTesting
    fun subscribeToDataType(prireRoActivity: Activity, dataType: DataType) {
        // Throws before any subscription when no account has signed in. In
        // subscribeActivityToStepData, a throw on the step subscription means the distance
        // subscription is never attempted.
        val googleAccount = GoogleSignIn.getLastSignedInAccount(prireRoActivity) ?: throw NullPointerException()
        Fitness.getRecordingClient(prireRoActivity, googleAccount)
            .subscribe(dataType)
            .addOnCompleteListener { task ->
                when (task.isSuccessful) {
                    true -> onSubscribedToDataTypeSuccess(dataType)
                    false -> onSubscribedToDataTypeFailed(dataType, task.exception)
                }

            }
    }

    @VisibleForTesting
    fun onSubscribedToDataTypeSuccess(dataType: DataType) {
        logInfo("StepManager - Successfully subscribed to data type: ${dataType.name}")
    }

    @VisibleForTesting
    fun onSubscribedToDataTypeFailed(dataType: DataType, exception: Exception?) {
        logWarning("StepManager - There was a problem subscribing to data type ${dataType.name}: $exception")
    }

    override fun getNumberOfSteps(
        context: Context,
        startTimestamp: Long,
        endTimestamp: Long,
        callback: StepManager.StepsManagerCallback
    ) {
        // With no signed-in account, no read is attempted and the callback gets an error straight
        // away.
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context)
        if (lastSignedInAccount != null) {

            // Build a request to read aggregated step data
            val readRequest = buildStepsDataReadRequest(startTimestamp, endTimestamp)
            // The response arrives asynchronously. A successful read is summed by
            // parseStepDataResponse, and a failure forwards exception.message, which may be null,
            // to onValueError.
            Fitness.getHistoryClient(context, lastSignedInAccount)
                .readData(readRequest)
                .addOnSuccessListener { dataReadResponse ->
                    parseStepDataResponse(dataReadResponse, callback)
                }
                .addOnFailureListener { exception ->
                    callback.onValueError(exception.message)
                }
        } else {
            callback.onValueError(message = "GoogleSignInAccount is Null")
            Timber.w("StepManager - GoogleSignIn is Null, did u call StepManager.init()?")
        }
    }

    override fun getDistanceInMeters(
        context: Context,
        startTimestamp: Long,
        endTimestamp: Long,
        callback: StepManager.StepsManagerCallback
    ) {
        // Same flow as getNumberOfSteps, written as let plus run for the null-account branch.
        GoogleSignIn.getLastSignedInAccount(context)?.let { lastSignedInAccount ->
            Fitness.getHistoryClient(context, lastSignedInAccount)
                .readData(buildDistanceDataReadRequest(startTimestamp, endTimestamp))
                .addOnSuccessListener { dataReadResponse ->
                    parseDistanceDataResponse(dataReadResponse, callback)
                }.addOnFailureListener { exception ->
                    callback.onValueError(exception.message)
                }
        } ?: run {
            callback.onValueError(message = "GoogleSignInAccount is Null")
            Timber.w("StepManager - Last SignedIn Account is Null, did u call StepManager.init()?")
        }
    }

    /**
     * The timestamps are in seconds. For example, a 3600-second range gives up to 60 one-minute
     * buckets of summed distance.
     */
    private fun buildDistanceDataReadRequest(startTimestamp: Long, endTimestamp: Long): DataReadRequest =
        DataReadRequest.Builder()
            .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
            .bucketByTime(1, TimeUnit.MINUTES)
            .setTimeRange(startTimestamp, endTimestamp, TimeUnit.SECONDS)
            .build()

    /**
     * Steps are aggregated from the derived estimated_steps source returned by getStepDataSource,
     * not from the bare data type.
     */
    private fun buildStepsDataReadRequest(startTimestamp: Long, endTimestamp: Long): DataReadRequest =
        DataReadRequest.Builder()
            .aggregate(
                getStepDataSource(),
                DataType.AGGREGATE_STEP_COUNT_DELTA
            )
            .bucketByTime(1, TimeUnit.MINUTES)
            .setTimeRange(startTimestamp, endTimestamp, TimeUnit.SECONDS)
            .build()

    @UiThread
    @VisibleForTesting
    fun parseStepDataResponse(dataReadResponse: DataReadResponse, callback: StepManager.StepsManagerCallback) {

        // Starting at zero means an empty response still reports 0 steps.
        var totalSteps = 0
        // When we use bucketByTime(1, TimeUnit.MINUTES) in DataReadRequest, the response returns *buckets* of *dataSets*
        if (dataReadResponse.buckets.size > 0) {
            // Example: one bucket holds points of 120 and 80 steps plus a manual 500, and another
            // bucket is empty; the total is 200.
            for (bucket in dataReadResponse.buckets) {
                for (dataSet in bucket.dataSets) {
                    totalSteps = updateStepsWhenDataAreNotAddedManually(dataSet.dataPoints, totalSteps)
                }
            }
        } else if (dataReadResponse.dataSets.size > 0) {
            // Fallback for responses that carry data sets directly instead of buckets; if both are
            // empty, the total stays 0.
            for (dataSet in dataReadResponse.dataSets) {
                totalSteps = updateStepsWhenDataAreNotAddedManually(dataSet.dataPoints, totalSteps)
            }
        }
        callback.onValueReady(totalSteps)
    }

    /**
     * Returns [stepsValue] accumulated with the number of steps from [dataPoints],
     * but after filtering out [DataPoint]s added manually with [MANUALLY_ADDED_DATA_STREAM] origin.
     */
    @VisibleForTesting
    fun updateStepsWhenDataAreNotAddedManually(
        dataPoints: MutableList<DataPoint>,
        stepsValue: Int
    ): Int {
        // Every non-manual point adds the Int value of each field of its data type. Example:
        // stepsValue 50 and points [30, manual 10] return 80.
        var totalSteps = stepsValue
        dataPoints
            .filterNot { dataPoint ->
                isManuallyAddedData(dataPoint)
            }
            .forEach { step ->
                for (field in step.dataType.fields) {
                    val steps = step.getValue(field).asInt()
                    totalSteps += steps
                }
            }
        return totalSteps
    }

    @UiThread
    @VisibleForTesting
    fun parseDistanceDataResponse(
        dataReadResponse: DataReadResponse,
        callback: StepManager.StepsManagerCallback
    ) {

        // Distance is accumulated as a Float in meters, starting at 0 so an empty response reports
        // 0.
        var distanceInMeters = 0f
        // When we use bucketByTime(1, TimeUnit.MINUTES) in DataReadRequest, the response returns *buckets* of *dataSets*
        if (dataReadResponse.buckets.size > 0) {
            for (bucket in dataReadResponse.buckets) {
                for (dataSet in bucket.dataSets) {
                    distanceInMeters = updateDistanceWhenDataAreNotAddedManually(dataSet.dataPoints, distanceInMeters)
                }
            }
        } else if (dataReadResponse.dataSets.size > 0) {
            for (dataSet in dataReadResponse.dataSets) {
                distanceInMeters = updateDistanceWhenDataAreNotAddedManually(dataSet.dataPoints, distanceInMeters)
            }
        }
        // This passes a Float, while parseStepDataResponse passes an Int to the same callback
        // method name.
        callback.onValueReady(distanceInMeters)
    }

    /**
     * Returns [distanceInMetersSum] accumulated with the distance from [dataPoints],
     * but after filtering out [DataPoint]s added manually with [MANUALLY_ADDED_DATA_STREAM] origin.
     */
    @VisibleForTesting
    fun updateDistanceWhenDataAreNotAddedManually(
        dataPoints: MutableList<DataPoint>,
        distanceInMetersSum: Float
    ): Float {
        // Example: distanceInMetersSum 12.5 and points [100.0, manual 40.0] return 112.5; each
        // field is read as a Float.
        var distanceInMetersSumNew = distanceInMetersSum
        dataPoints
            .filterNot { dataPoint -> isManuallyAddedData(dataPoint) }
            .forEach { step ->
                for (field in step.dataType.fields) {
                    val distance = step.getValue(field).asFloat()
                    distanceInMetersSumNew += distance
                }
            }
        return distanceInMetersSumNew
    }

    /**
     * Tests the point's original data source, so a point keeps its manual origin even when it is
     * delivered inside an aggregated result.
     */
    @VisibleForTesting
    fun isManuallyAddedData(dataPoint: DataPoint) =
        dataPoint.originalDataSource.streamName == StepManagerImpl.MANUALLY_ADDED_DATA_STREAM

    /**
     * Identifies the Google Play services derived stream of estimated steps. Its data type matches
     * the step count type that the step read request aggregates.
     */
    @VisibleForTesting
    fun getStepDataSource(): DataSource =
        DataSource.Builder()
            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .setType(DataSource.TYPE_DERIVED)
            .setStreamName("estimated_steps")
            .setAppPackageName("com.google.android.gms")
            .build()

    /**
     * Routes info logging through one overridable method that tests can observe.
     */
    @VisibleForTesting
    fun logInfo(message: String) {
        Timber.i(message)
    }

    /**
     * Warning counterpart to logInfo, used for failed subscriptions.
     */
    @VisibleForTesting
    fun logWarning(message: String) {
        Timber.w(message)
    }
}
