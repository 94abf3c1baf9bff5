/*
 * Base dialog that locks the activity's screen orientation while resumed and reports the device's
 * physical rotation to subclasses through onRotation. On resume it creates the
 * CameraHelper.DeviceOrientationListener once and enables it. Its callback adds the display's
 * current rotation to the reported angle, turns the sum into a compensation with
 * getRotationCompensation and passes the result on. On pause it restores the unspecified
 * orientation and disables the listener. The display field is captured in onCreate and read in the
 * callback.
 */
package com.prirero.android.fragments.dialogs;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirero.android.helpers.CameraHelper;

public abstract class OrientationAwareDialogFragment extends DialogFragment
{

    //region Properties

    protected Display display;
    protected CameraHelper.DeviceOrientationListener orientationListener;

    /**
     * Receives the compensation angle; for sums of 0, 90, 180 and 270 this is 0, -90, 180 and 90.
     */
    public abstract void onRotation(int rotation);

    //endregion


    //region Lifecycle Hooks

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Keeps the current orientation fixed, so the screen does not rotate; the rotation is
        // reported through onRotation instead.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // The listener is created once and reused across pause/resume cycles.
        if (null == orientationListener)
        {
            orientationListener = new CameraHelper.DeviceOrientationListener(getActivity())
            {
                @Override
                public void orientationChanged(int orientation)
                {
                    // Adds the display's rotation in degrees; for example, a reported 90 with
                    // ROTATION_90 becomes 180.
                    switch (display.getRotation())
                    {
                        case Surface.ROTATION_0: // default
                            orientation += 0;
                            break;
                        case Surface.ROTATION_90: // landscape right
                            orientation += 90;
                            break;
                        case Surface.ROTATION_270: // landscape left
                            orientation += 270;
                            break;
                        case Surface.ROTATION_180: // upsidedown
                            orientation += 180;
                            break;
                        default:
                            break;
                    }

                    orientation = getRotationCompensation(orientation);
                    onRotation(orientation);
                }
            };
        }

        orientationListener.enable();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (getActivity() != null)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (null != orientationListener)
        {
            orientationListener.disable();
        }
    }

    //endregion

    //region Helpers

    protected int getRotationCompensation(int orientation)
    {
        // Java's % keeps the dividend's sign, so sums above 360 yield negative values; for
        // example, 450 gives -90.
        int compensation = (360 - orientation) % 360;
        // Turns 270 into -90, so a quarter turn is reported in the shorter direction.
        if (270 == compensation)
        {
            return -90;
        }

        return compensation;
    }

    //endregion

}
