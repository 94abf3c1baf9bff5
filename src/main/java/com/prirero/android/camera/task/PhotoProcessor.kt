/*
 * Decodes a photo given as JPEG bytes or a content Uri, downsamples it against the view area,
 * writes it as a full-quality JPEG to targetFile and passes the bitmap to the callback.
 * doInBackground must finish before onSuccess, because it is the only place photoBitmap is set;
 * onError forwards any thrown failure. Byte-array photos can be cropped to screenPreviewRect
 * through getCroppedBitmap, then rotated by previewOrientation and mirrored when front facing,
 * while Uri photos skip both steps.
 */
package com.prirero.android.camera.task

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import com.prirero.android.concurrent.SimpleTask
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import timber.log.Timber

class PhotoProcessor(private val context: Context?, private val targetFile: File, private val photoUri: Uri?, private val photoProcessorCallback: PhotoProcessorCallback, private val photoByteData: ByteArray?, private val isCroppingEnabled: Boolean, private val previewOrientation: Int, private val isFrontFacing: Boolean, private val cameraPreviewMeasuredWidth: Int, private val cameraPreviewMeasuredHeight: Int, private val screenPreviewRect: Rect?, private val viewHeight: Int, private val viewWidth: Int) : SimpleTask() {
    private var photoBitmap: Bitmap? = null

    /**
     * With no context the task fails before opening the target file.
     */
    override fun doInBackground() {
        if (context == null) {
            throw Exception("Context is unavailable.")
        }
        val matrix: Matrix?
        val rotatedBitmap: Bitmap
        val fos = FileOutputStream(targetFile)
        val sampleOptions = BitmapFactory.Options()
        val opts = BitmapFactory.Options()
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        opts.inJustDecodeBounds = true
        var stream: InputStream? = null
        if (photoByteData != null) {
            BitmapFactory.decodeByteArray(photoByteData, 0, photoByteData.size, opts)
        } else if (photoUri != null) {
            // Decoding the bounds consumes a stream, so a second one is kept for the full decode
            val boundsStream = context.contentResolver.openInputStream(photoUri)
            stream = context.contentResolver.openInputStream(photoUri)
            BitmapFactory.decodeStream(boundsStream, null, opts)
            boundsStream?.close()
        } else {
            fos.close()
            throw Exception("Unable to determine source of photo.")
        }
        // The pixel-count ratio is turned into floor(log2(ratio)) and used directly as
        // inSampleSize; for example, a 4000x3000 photo in a 1000x750 view gives a ratio of 16 and
        // an inSampleSize of 4, while a ratio of 3 gives 1.
        val srcPicSize = opts.outHeight * opts.outWidth
        val srcWinSize = viewHeight * viewWidth
        val sampleSize = srcPicSize / srcWinSize
        if (sampleSize > 1) {
            sampleOptions.inSampleSize = Math.floor(Math.log10(sampleSize.toDouble()) / Math.log10(2.0)).toInt()
        } else {
            sampleOptions.inSampleSize = 1
        }
        sampleOptions.inPurgeable = true
        sampleOptions.inTempStorage = ByteArray(16 * 1024)

        // Uri photos are saved as decoded, without crop or rotation. The decoded bitmap is kept
        // as the result.
        if (photoUri != null) {
            try {
                val bitmap = BitmapFactory.decodeStream(stream, null, sampleOptions)
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                photoBitmap = bitmap
            } finally {
                stream?.close()
                fos.close()
            }
        } else {
            // Failures in this branch are logged and rethrown, leaving photoBitmap unset.
            try {
                val bitmap = BitmapFactory.decodeByteArray(photoByteData!!, 0, photoByteData.size, sampleOptions)
                var croppedBitmap: Bitmap? = bitmap
                // A crop that falls outside the bitmap throws IllegalArgumentException, which is
                // only logged, so the uncropped bitmap goes on to rotation.
                if (isCroppingEnabled) {
                    try {
                        croppedBitmap = getCroppedBitmap(bitmap)
                    } catch (e: IllegalArgumentException) {
                        Timber.e(e, "Unable to crop taken image.")
                    }

                }
                matrix = Matrix()

                // Front-camera frames get an extra 180 degrees in portrait and are mirrored
                // horizontally; for example, orientation 270 in portrait becomes (270+180)%360 =
                // 90 before the flip.
                if (isFrontFacing) {
                    val additionalRotation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 180 else 0
                    matrix.setRotate(((previewOrientation + additionalRotation) % 360).toFloat())
                    matrix.postScale(-1f, 1f)
                } else {
                    matrix.setRotate(previewOrientation.toFloat())
                }
                rotatedBitmap = Bitmap.createBitmap(croppedBitmap!!, 0, 0, croppedBitmap.width, croppedBitmap.height, matrix, true)
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                // createBitmap can hand back its input when the transform changes nothing, so
                // recycling only a distinct source keeps the saved result usable.
                if (croppedBitmap != rotatedBitmap) {
                    croppedBitmap.recycle()
                }
                photoBitmap = rotatedBitmap
            } catch (e: Exception) {
                Timber.e(e)
                fos.close()
                throw e
            }

        }
        fos.close()
    }

    /**
     * Scales screenPreviewRect from preview coordinates into bitmap pixels. When the bitmap and
     * the preview are both landscape-or-square or both portrait, x uses the width ratio: a
     * 2000x1500 bitmap, a 1000x750 preview and a rect at (100,50) of size 400x300 give ratios of 2
     * and a crop at (200,100) of 800x600. Otherwise the preview axes are swapped, with the rect's
     * top scaled to x and its left to y. A null rect returns the input unchanged.
     */
    private fun getCroppedBitmap(bitmap: Bitmap?): Bitmap? {
        var croppedBitmap = bitmap
        if (screenPreviewRect != null && (croppedBitmap!!.width >= croppedBitmap.height && cameraPreviewMeasuredWidth >= cameraPreviewMeasuredHeight
                        || croppedBitmap.width < croppedBitmap.height && cameraPreviewMeasuredWidth < cameraPreviewMeasuredHeight)) {
            val horizontalRatio = croppedBitmap.width.toFloat() / cameraPreviewMeasuredWidth.toFloat()
            val verticalRatio = croppedBitmap.height.toFloat() / cameraPreviewMeasuredHeight.toFloat()
            croppedBitmap = Bitmap.createBitmap(croppedBitmap, Math.round(screenPreviewRect.left * horizontalRatio), Math.round(screenPreviewRect.top * verticalRatio), Math.round(screenPreviewRect.width() * horizontalRatio), Math.round(screenPreviewRect.height() * verticalRatio))
        } else if (screenPreviewRect != null) {
            val horizontalRatio = croppedBitmap!!.width.toFloat() / cameraPreviewMeasuredHeight.toFloat()
            val verticalRatio = croppedBitmap.height.toFloat() / cameraPreviewMeasuredWidth.toFloat()
            croppedBitmap = Bitmap.createBitmap(croppedBitmap, Math.round(screenPreviewRect.top * verticalRatio), Math.round(screenPreviewRect.left * horizontalRatio), Math.round(screenPreviewRect.width() * horizontalRatio), Math.round(screenPreviewRect.height() * verticalRatio))
        }
        return croppedBitmap
    }

    /**
     * Relies on doInBackground having set photoBitmap; the !! throws if it did not.
     */
    override fun onSuccess() {
        photoProcessorCallback.onPhotoProcessorSuccess(photoBitmap!!)
    }

    override fun onError(t: Throwable) {
        photoProcessorCallback.onPhotoProcessorError(t)
    }

    /**
     * Receives either the finished bitmap or the failure from the task.
     */
    interface PhotoProcessorCallback {
        fun onPhotoProcessorSuccess(result: Bitmap)
        fun onPhotoProcessorError(throwable: Throwable)
    }
}
