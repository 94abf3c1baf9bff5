package com.prirero.android.feeds

import android.os.Environment
import androidx.annotation.VisibleForTesting
import com.google.common.io.Files
import com.prirero.android.PrireRoApplication
import com.prirero.android.api.UrlLoader
import com.prirero.android.helpers.ExternalStorageHelper
import com.prirero.android.helpers.FileHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

class VideoFeedStorageManager {

    companion object {
        const val VIDEO_MIME_TYPE_MP4 = "video/mp4"
        const val VIDEOS_FOLDER = "PrireRo/Videos"
        const val VIDEO_TEMP_FILE_NAME = "file.mp4"
        const val MAX_VIDEO_RECORDING_LENGTH_SECONDS_DEFAULT = 30
    }

    /**
     * This function enqueue the video download and returns the local file reference
     *
     * @param videoUrl - the video URL in the dbnode
     * @param application - the application instance
     */
    fun enqueueVideoRequest(videoUrl: String, application: PrireRoApplication): File {
        val videoFileName: String = generateVideoFileName(videoUrl)
        val urlLoader = getUrlLoader(getFeedVideoUrl(videoUrl, application))
        val videoFile = getVideoFile(videoFileName, application)

        // The download runs in GlobalScope, which is not tied to any screen. The returned File may
        // not exist yet, or may still be filling, when the caller gets it.
        GlobalScope.launch {
            try {
                downloadVideo(videoFile, urlLoader)
            } catch (e: IOException) {
                showErrorLog(e)
            }
        }

        return videoFile
    }

    @VisibleForTesting
    fun generateVideoFileName(videoUrl: String): String {
        // The same URL always gives the same name, so a finished download is found again. hashCode
        // can be negative, giving names like "-42.mp4".
        return "${videoUrl.hashCode()}.mp4"
    }

    /**
     * We have to transform the vide url so the video is retrieved from the correct dbnode
     * Example: http://0.0.0.0:54236/dbdev/videos/video.mp4 => <active event node url>/dbnode/videos/video.mp4
     */
    @VisibleForTesting
    fun getFeedVideoUrl(videoUrl: String, application: PrireRoApplication): String {
        val dbNodeVideoUrl = localUrlToNodeOne(videoUrl, application)
        return getVideoUrlWithAuthKey(dbNodeVideoUrl, application)
    }

    @VisibleForTesting
    fun localUrlToNodeOne(videoUrl: String, application: PrireRoApplication): String {
        // This throws when there is no active event. Only the exact dbdev prefix is replaced, and
        // other URLs pass through unchanged.
        return videoUrl.replace("http://0.0.0.0:54236/dbdev", "${application.activeEvent!!.nodeUrl}/dbnode")
    }

    @VisibleForTesting
    fun getVideoUrlWithAuthKey(videoUrl: String, application: PrireRoApplication): String {
        // When called through getFeedVideoUrl, the active event is already non-null, because
        // localUrlToNodeOne would have thrown before reaching here.
        return when (application.activeEvent != null) {
            true -> "${videoUrl}?auth_key=${application.activeEvent!!.serverAuthKey}"
            else -> videoUrl
        }
    }

    @VisibleForTesting
    fun getUrlLoader(videoUrl: String) = UrlLoader(videoUrl)

    @VisibleForTesting
    @Throws(IOException::class)
    fun downloadVideo(videoFile: File, urlLoader: UrlLoader) {
        try {
            // Warning: If the video file already exists ignore it
            if (videoFile.exists()) return
            // First check if the file already exist on the external storage
            if (checkIfIsLocalVideo(videoFile)) return
            // Download video and store it in the FS
            val videoInputStream = urlLoader.inputStream
            writeVideoFileOnFs(videoInputStream, videoFile)
        } catch (e: UrlLoader.HttpException) {
            // Only HTTP failures are caught here. Other IOExceptions reach the caller.
            showErrorLog(e)
        }
    }

    @VisibleForTesting
    fun checkIfIsLocalVideo(videoFile: File): Boolean {
        try {
            // A pending recording at Pictures/PrireRo/Videos/file.mp4 takes the place of this
            // download. It is moved, not copied, so the next request will not find it.
            val videoFolder = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), VIDEOS_FOLDER)
            val tmpVideo = File(videoFolder, VIDEO_TEMP_FILE_NAME)
            // If the temp file exist try to move the file
            if (tmpVideo.exists()) {
                // If the move was successful returns true
                Files.move(tmpVideo, videoFile)
                return true
            }
        } catch (e: IOException) {
            showErrorLog(e)
        }
        return false
    }

    @VisibleForTesting
    fun getCacheDir(application: PrireRoApplication): File {
        val cacheDir = ExternalStorageHelper.getCacheDir(application.applicationContext)
        return cacheDir
    }

    @VisibleForTesting
    fun getVideoFile(videoFileName: String, application: PrireRoApplication): File {
        val cacheDir = getCacheDir(application)
        return File(cacheDir, videoFileName)
    }

    @VisibleForTesting
    @Throws(IOException::class)
    fun writeVideoFileOnFs(videoInputStream: InputStream, videoFile: File) {
        try {
            FileOutputStream(videoFile).use { outputStream ->
                val buffer = ByteArray(FileHelper.readBufferDefaultSize)
                var bytesRead = 0
                // Make buffered writes until we get all the video file in bytes
                do {
                    bytesRead = videoInputStream.read(buffer)
                    // read returns -1 at the end of the stream. A read of 0 bytes also ends the copy.
                    if (bytesRead <= 0) {
                        break
                    }
                    outputStream.write(buffer, 0, bytesRead)
                } while (true)
                // Flush before the output stream is closed
                outputStream.flush()
            }
        } catch (e: IOException) {
            // Remove the incomplete file so a later request downloads it again
            videoFile.delete()
            throw e
        } finally {
            videoInputStream.close()
        }
    }

    @VisibleForTesting
    fun showErrorLog(e: Exception) {
        Timber.e(e)
    }
}
