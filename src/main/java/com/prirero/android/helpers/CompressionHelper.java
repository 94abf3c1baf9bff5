package com.prirero.android.helpers;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Prepares recorded videos for upload.
 */
public final class CompressionHelper {

    private static final int BUFFER_SIZE = 1024 * 1024;

    private CompressionHelper() {
    }

    /**
     * Writes the video's audio and video tracks into a new MP4 file in outputDirectory; other
     * tracks and metadata are dropped. The recorder's encoder has already compressed the frames
     * (at width x height, the size the recorder was set to, which is recorded on the video track
     * when the source lacks it), so they are copied without re-encoding.
     *
     * @return the new file's path, or the source path when the video could not be rewritten
     */
    public static String compressVideo(Context context, String sourcePath, String outputDirectory, int width, int height) {
        File outDir = new File(outputDirectory);
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            Timber.w("Unable to create %s", outputDirectory);
            return sourcePath;
        }
        File output = new File(outDir, "compressed_" + System.currentTimeMillis() + ".mp4");
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(sourcePath);
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Map<Integer, Integer> trackMap = new HashMap<>();
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                boolean video = mime.startsWith("video/");
                if (video && !format.containsKey(MediaFormat.KEY_WIDTH) && width > 0 && height > 0) {
                    format.setInteger(MediaFormat.KEY_WIDTH, width);
                    format.setInteger(MediaFormat.KEY_HEIGHT, height);
                }
                if (video || mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    trackMap.put(i, muxer.addTrack(format));
                }
            }
            if (trackMap.isEmpty()) {
                return sourcePath;
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) break;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                Integer target = trackMap.get(extractor.getSampleTrackIndex());
                if (target != null) {
                    muxer.writeSampleData(target, buffer, info);
                }
                extractor.advance();
            }
            muxer.stop();
            return output.getPath();
        } catch (Exception e) {
            Timber.w(e, "Unable to rewrite video %s", sourcePath);
            //noinspection ResultOfMethodCallIgnored
            output.delete();
            return sourcePath;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

}
