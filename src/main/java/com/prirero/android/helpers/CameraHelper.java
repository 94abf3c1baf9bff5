/*
 * Helpers for a camera screen: a scale animation that shows or hides a view, conversions from
 * display rotation constants to degrees and from degrees to EXIF orientation tags, and an
 * orientation listener. The listener snaps raw sensor angles to the nearest quarter turn. It
 * reports through orientationChanged only when that snapped value changes, and it can keep a saved
 * copy of the value for later reads.
 */
package com.prirero.android.helpers;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class CameraHelper {

    public static Animation createViewStateAnimation(final View view, int visibility) {
        // Showing grows the view from zero to full size around its centre; any other visibility
        // shrinks it from full size to zero.
        float fromScale = visibility == View.VISIBLE ? 0f : 1f;
        float toScale = visibility == View.VISIBLE ? 1f : 0f;
        ScaleAnimation anim = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());

        final int targetVisibility = visibility;

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is applied only when the animation ends, so a view being hidden stays
                // visible while it shrinks.
                view.setVisibility(targetVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        return anim;
    }

    public static int surfaceOrientationToDegrees(int surfaceOrientation) {
        switch (surfaceOrientation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // Surface.ROTATION_0 and any unrecognised value map to 0.
            default:
                return 0;
        }
    }

    public static int degreesToExifOrientation(int degrees) {
        // Adding 360 before the modulo turns -90 into 270 and 450 into 90; a result that is not a
        // multiple of 90, such as 45, reaches the default branch and throws.
        degrees = (degrees + 360) % 360;

        switch (degrees) {
            case 0:
                return ExifInterface.ORIENTATION_NORMAL;

            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;

            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;

            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;

            default:
                throw new RuntimeException("The peasant broke physics as we all know it. " +
                        "(" + degrees + ") is not a valid degree");
        }
    }

    /**
     * Utility class to handle device orientation change.
     */

    public static abstract class DeviceOrientationListener extends OrientationEventListener {

        /**
         * Last snapped offset, one of 0, 90, 180 or 270; it starts at 0, so a first reading near 0
         * triggers no callback.
         */
        private int currentRotationOffset;
        private int savedRotationOffset;

        public DeviceOrientationListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The sensor reports ORIENTATION_UNKNOWN when the device is close to flat; ignoring it
            // keeps the last offset.
            if(orientation == ORIENTATION_UNKNOWN) {
                return;
            }

            // Raw angles change constantly, so the callback fires only when the quarter turn
            // changes; moving from 40 to 50 degrees fires it once, with 90.
            if(normalize(orientation) != currentRotationOffset) {
                currentRotationOffset = normalize(orientation);
                orientationChanged(currentRotationOffset);
            }
        }

        public abstract void orientationChanged(int rotationOffset);

        /**
         * Remember current orientation offset for future use.
         * @see #getSavedRotationOffset()
         */
        public void saveRotationOffset() {
            savedRotationOffset = currentRotationOffset;
        }

        /**
         * Get device orientation offset.
         * @return Valid values: 0, 90, 180, 270
         */
        public int getCurrentRotationOffset() {
            return currentRotationOffset;
        }

        /**
         * Get device orientation offset that was previously saved by #saveRotationOffset()
         * @return Valid values: 0, 90, 180, 270
         */
        public int getSavedRotationOffset() {
            return savedRotationOffset;
        }

        private int normalize(int orientation) {
            int offset = 0;

            // Each quarter turn spans 90 degrees centred on its value, upper bound included: 0 to
            // 45 and 316 to 359 give 0, 46 to 135 give 90, so 350 maps to 0 and 136 maps to 180.
            if (orientation > 315 || orientation <= 45) {
                offset = 0;
            }

            if (orientation > 45 && orientation <= 135) {
                offset = 90;
            }

            if (orientation > 135 && orientation <= 225) {
                offset = 180;
            }

            if (orientation > 225 && orientation <= 315) {
                offset = 270;
            }

            return offset;
        }
    }
}
