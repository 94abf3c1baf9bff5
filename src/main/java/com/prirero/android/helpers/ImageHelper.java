/*
 * Loads, resizes, rotates, compresses and converts Android bitmaps, and loads images into views
 * through the shared ImageLoader. getImageFromUri decodes a content URI through MediaStore and
 * asks getImageRotation for the angle. That angle comes from EXIF data first and from the
 * MediaStore ORIENTATION column when EXIF has none. If resizing is requested, scaleBitmap fits the
 * longer side to MAX_IMAGE_DIMENSION, and the bitmap is then redrawn through a rotation matrix.
 * The other helpers are independent conversions: view snapshot, JPEG compression, raw pixel stream
 * and NV21 preview frame to Bitmap.
 */
package com.prirero.android.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.common.util.IOUtils;
import com.google.common.base.Preconditions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.exception.BitmapDecoderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

import timber.log.Timber;

/**
 * Static helper class for Bitmap/Image generation and manipulation
 *
 */

public class ImageHelper {

    /**
     * scaleBitmap sets the longer side of the output to exactly this many pixels, whether the
     * source is larger or smaller.
     */
    public static final int MAX_IMAGE_DIMENSION = 1200;
    /**
     * JPEG quality passed to Bitmap.compress by compressBitmap; the NV21 preview conversion uses
     * its own quality of 50.
     */
    public static final int IMAGE_COMPRESSED_QUALITY = 60;

    /**
     * Applies the aspect ratio to the view's height, based on the given view width
     */
    public static void applyImageAspectRatio(final View view, double ratio, final int viewWidth) {
        // The params object is changed in place; with a non-zero ratio its height is set later,
        // inside the posted runnable, after setLayoutParams below has already run.
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (ratio != 0) {
            view.post(() -> {
                // Example: viewWidth 600 and ratio 1.5 give a height of 400; a result of 0 or less
                // leaves the height unchanged.
                int viewHeight = (int) (viewWidth / ratio);

                if (viewHeight > 0) {
                    params.height = viewHeight;
                }
            });
        } else { //Reset height to auto when there is no ratio
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        view.setLayoutParams(params);
    }

    /**
     * Only a failed load has an effect: the target view is set to GONE so it takes no space; the
     * other callbacks do nothing.
     */
    public static ImageLoadingListener getHideOnFailImageListener() {
        return new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };
    }

    /**
     * Gets the bitmap by aggregating the view in a Drawing Cache
     */
    public static Bitmap createBitmapFromView(View view) {
        // The snapshot covers the whole root view, not only the view passed in, and the copy is
        // made while the drawing cache is still enabled.
        View rootView = view.getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap itemBitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        return itemBitmap;
    }

    public static void loadImage(String url, final ImageView target) {
        String imageUrl = url;

        try {
            // Only relative paths are prefixed: with no "://" and no leading '/', "img/a.png"
            // becomes the active event's base URL + "/img/a.png".
            if (!url.contains("://") && url.charAt(0) != '/') {
                imageUrl = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().getUrlBuilder().toUrlString() + "/" + url;
            }
        } catch (CharacterCodingException e) {
            // If the base URL cannot be built, nothing is loaded and the target keeps its current
            // image.
            Timber.w(e);
            return;
        }

        // Loading runs through the shared ImageLoader; only a completed load sets the bitmap on
        // the target, so a failed or cancelled load leaves it as it was.
        ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                target.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    public static Bitmap getImageFromUri(@NonNull ContentResolver cr, @NonNull Uri imageUri, boolean resize) throws BitmapDecoderException {
        // A URI without a path is rejected before any decoding is attempted.
        if (imageUri.getPath() == null) {
            throw new NullPointerException("URI Path should not be null");
        }

        Bitmap bitmap = null;

        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A decode IOException is only printed, so both an I/O failure and a null result end in
        // BitmapDecoderException.
        if (bitmap == null) {
            throw new BitmapDecoderException(imageUri.toString());
        }

        int rotation = getImageRotation(imageUri);
        Matrix m = new Matrix();

        m.preRotate(rotation);
        if (resize) {
            // Scaling comes before rotation: a 3000x4000 source with rotation 90 becomes 900x1200,
            // then 1200x900 after createBitmap applies the matrix.
            bitmap = scaleBitmap(bitmap);
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
    }

    /**
     * The longer side becomes MAX_IMAGE_DIMENSION and the other side keeps the aspect ratio.
     * Example: 2000x1000 has ratio 2, so it becomes 1200x600; a square source takes the else
     * branch and becomes 1200x1200.
     */
    public static Bitmap scaleBitmap(@NonNull Bitmap bitmap) {
        Preconditions.checkNotNull(bitmap, "Bitmap to scale is NULL!");

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double thisAspectRatio = (double) width / height;

        if (height > width) {
            width = (int) (MAX_IMAGE_DIMENSION * thisAspectRatio);
            height = MAX_IMAGE_DIMENSION;
        } else {
            height = (int) (MAX_IMAGE_DIMENSION / thisAspectRatio);
            width = MAX_IMAGE_DIMENSION;
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    public static int getImageRotation(Uri imageUri) {
        try {
            // The first stream is closed by the overload, so a second stream is opened to read the
            // angle. A result of -1 (no EXIF orientation) falls back to MediaStore, and a missing
            // file gives 0.
            int rotation = getImageRotation(PrireRoApplication.getInstance().getContentResolver().openInputStream(imageUri));
            if (rotation > -1) {
                return getImageRotation(PrireRoApplication.getInstance().getContentResolver().openInputStream(imageUri));
            }
            return getRotationFromMediaStore(PrireRoApplication.getInstance(), imageUri);
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    /**
     * Checks for Image file Info, to see if it has EXIF info containing image rotation.
     * Returns -1 when no orientation is set; the stream is always closed.
     */
    public static int getImageRotation(InputStream inputStream) {
        // Returns 90, 180 or 270 for the matching EXIF rotation tags, -1 when the tag is
        // undefined, and 0 for any other tag value or an I/O error.
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(inputStream);
            final int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // ORIENTATION_UNDEFINED is 0 and is also the default when the tag is absent, so both
            // cases report -1.
            if (exifOrientation == 0) {
                return -1;
            }
            // exifToDegrees maps only the three rotation tags; normal, flipped and transposed
            // values all give 0.
            orientation = exifToDegrees(exifOrientation);
            return orientation;
        } catch (IOException e) {
            // An I/O error returns 0, not -1, so the URI overload treats it as a found orientation
            // and skips the MediaStore fallback.
            return 0;
        } finally {
            // The finally block closes the stream on every path, including the early -1 return.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks content resolver if for some reason no Exif is found (like if the image has been already compressed)
     */
    private static int getRotationFromMediaStore(Context context, Uri imageUri) {
        // Only the ORIENTATION column (columns[1]) is read from the result.
        String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };

        Cursor cursor = context.getContentResolver().query(imageUri, columns, null, null, null);

        // A null cursor or an empty result both mean no rotation, so 0 is returned.
        if (cursor == null) {
            return 0;
        }

        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }

            return cursor.getInt(cursor.getColumnIndex(columns[1]));
        } finally {
            cursor.close();
        }
    }

    /**
     * Compress the Bitmap using JPEG format
     */
    @WorkerThread
    public static ByteArrayOutputStream compressBitmap(@NonNull Bitmap image) {
        // The caller owns the returned stream, which holds the JPEG bytes at
        // IMAGE_COMPRESSED_QUALITY.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESSED_QUALITY, out);

        return out;
    }

    public static ByteArrayInputStream transformBitmapIntoByteArrayInputStream(@NonNull Bitmap bitmap) {
        // The stream holds raw pixel bytes in the bitmap's own layout, not an encoded image.
        // Example: a 100x50 bitmap with 400 row bytes yields 20000 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(byteBuffer);
        // array() returns the whole backing array of the heap buffer, so the stream covers every
        // copied byte.
        byte[] imageByteArray = byteBuffer.array();

        return new ByteArrayInputStream(imageByteArray);
    }

    //Conversion from NV21 preview data to a Bitmap
    @WorkerThread
    public static Bitmap previewImageToBitmap(byte[] data, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The data must be an NV21 frame of width x height, which holds width*height*3/2 bytes; it
        // is JPEG-encoded in full at quality 50 and then decoded back.
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
        yuv.compressToJpeg(new Rect(0, 0, width, height), 50, out);

        byte[] imageBytes = out.toByteArray();
        IOUtils.closeQuietly(out);

        // BitmapFactory returns null when the bytes cannot be decoded, and that null is passed on
        // to the caller.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        return bitmap;
    }

    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        return 0;
    }
}
