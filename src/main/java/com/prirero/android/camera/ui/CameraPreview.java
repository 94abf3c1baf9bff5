/*
 * A SurfaceView that owns a legacy android.hardware.Camera and keeps it bound to its surface.
 * open() creates the camera for mCameraIndex, installs an error callback and binds it to the saved
 * holder if one exists; surfaceCreated and setHolder bind it when the surface arrives later.
 * surfaceChanged stops the preview, applies parameters and orientation, rebinds and restarts.
 * mCameraIndex is shared by open, getRotationAngle, isFrontFacing, selectCamera and switchCamera,
 * and the preview size used by setCameraParameters exists only after getBestHolderSize has run.
 */
package com.prirero.android.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * index values match the Camera.CameraInfo facing constants (back 0, front 1), so selectCamera
	 * compares them with CameraInfo.facing directly; both lookups return null for unknown input.
	 */
	public enum CameraType {
		frontCamera(1, "front"),
		rearCamera(0, "back");

		public final int index;
		public final String label;

		CameraType(int index, String label) {
			this.index = index;
			this.label = label;
		}

		@Nullable
		public static CameraType fromIndex(int index) {
			for (CameraType type : CameraType.values()) {
				if (index == type.index) {
					return type;
				}
			}
			return null;
		}

		@Nullable
		public static CameraType fromString(String label) {
			if (label == null) return null;

			for (CameraType type : values()) {
				if (label.equals(type.label)) {
					return type;
				}
			}

			return null;
		}
	}

	protected static final String TAG = "CameraPreview";

	private SurfaceHolder mSurfaceHolder;
	private int mCameraIndex = 0;
	private String mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
	private boolean mTorchMode = false;
	private Camera.PreviewCallback mPreviewCallback;

	private Integer mPreviewHeight;
	private Integer mPreviewWidth;

	private Activity mActivity;
	public Camera camera;

	private boolean mIsCameraReleased;

	/**
	 * Listener to handle errors occurred during the preview
	 */
	private CameraPreviewListener mCameraPreviewListener;

	public interface CameraPreviewListener {
		void onCameraError(int error, Camera camera);
	}

	/**
	 * The context must be an Activity, because it is cast here and later used to read the display
	 * rotation; the holder callback routes the surface lifecycle into this class.
	 */
	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPreviewCallback = null;

		mActivity = (Activity) context;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
	}

	public void registerCameraPreviewListener(@NonNull CameraPreviewListener listener) {
		Preconditions.checkNotNull(listener, "CameraPreviewListener is NULL!");
		mCameraPreviewListener = listener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.

		if (holder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		if (camera != null) {
			// The preview must be stopped before parameters or the display change. With no camera
			// open, surface changes are ignored, and a later open binds to the holder saved in
			// surfaceCreated.
			stopPreview();

			setCameraParameters();

			// set preview size and make any resize, rotate or
			// reformatting changes here

			// start preview with new settings
			try {
				camera.setDisplayOrientation(getRotationAngle());
			} catch (Exception e) {
				Timber.w("Unable to set display orientation: " + e);
			}

			// Rebinds to the new holder, then re-arms the stored callback as one-shot so it
			// receives a frame of the restarted preview.
			setHolder(holder);
			setOneShotPreviewCallback(mPreviewCallback);

			startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The holder is saved even with no camera so a later open() can bind to it.
		mSurfaceHolder = holder;

		// If we previously open camera, bind it again after surface creation
		if (camera != null && !mIsCameraReleased) {
			try {
				camera.setPreviewDisplay(holder);
				setOneShotPreviewCallback(mPreviewCallback);
			} catch (IOException e) {
				Timber.e("Unable to start display", e);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Converts the display rotation to degrees and combines it with the sensor orientation; front
	 * cameras are mirrored, so the sum is negated. Back sensor 90 on display 0: (90 − 0 + 360) %
	 * 360 = 90. Front sensor 270 on display 90: (360 − 360 % 360) % 360 = 0.
	 */
	public int getRotationAngle() {
		Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
		Camera.getCameraInfo(mCameraIndex, camInfo);
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int angle = 0;
		switch (display.getRotation()) {
			case Surface.ROTATION_90:
				angle = 90;
				break;
			case Surface.ROTATION_180:
				angle = 180;
				break;
			case Surface.ROTATION_270:
				angle = 270;
				break;
		}
		int rotate = 0;
		if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotate = (360 - (camInfo.orientation + angle) % 360) % 360;
		} else {
			rotate = (camInfo.orientation - angle + 360) % 360;

		}
		return rotate;
	}

	public boolean isFrontFacing() {
		Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
		Camera.getCameraInfo(mCameraIndex, camInfo);

		return camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public Camera open() throws Exception {
		return open(mCameraIndex);
	}

	public Camera open(int cameraIndex) throws Exception {
		Camera camera;

		// Open camera
		camera = Camera.open(cameraIndex);

		if (camera == null) {
			throw new Exception("Camera not open");
		}
		this.camera = camera;

		// Setup default
		this.camera.setPreviewCallback(mPreviewCallback);
		// On a camera error the camera is released first and the listener is told afterwards, so
		// the listener sees the camera field already null.
		this.camera.setErrorCallback(new Camera.ErrorCallback() {
			@Override
			public void onError(int cameraError, Camera camera) {
				release();

				if (mCameraPreviewListener != null) {
					mCameraPreviewListener.onCameraError(cameraError, camera);
				}
			}
		});

		// Binds here only if a surface already exists, otherwise surfaceCreated does it; failures
		// from Camera.open or setPreviewDisplay propagate to the caller.
		if (mSurfaceHolder != null) {
			camera.setPreviewDisplay(mSurfaceHolder);
		}

		mIsCameraReleased = false;
		return camera;
	}

	/**
	 * Can be called repeatedly. The callback is detached before release, and clearing the field
	 * makes startPreview reopen instead of using the released object.
	 */
	public void release() {
		if (camera == null) {
			return;
		}

		// Clear preview
		camera.setPreviewCallback(null);

		camera.release();
		camera = null;
		mIsCameraReleased = true;
	}

	/**
	 * Set the camera to use.
	 *
	 * @param devices      possible devices
	 * @param cameraDevice camera to use
	 * @return index of selected camera device
	 */
	public int selectCamera(ArrayList<String> devices, String cameraDevice) {
		// Resets the index to -1 and walks devices in order, skipping unknown labels, indexes
		// above the camera count and entries whose getCameraInfo throws. With a recognized
		// cameraDevice, the index becomes that type's index once any listed camera faces that way.
		// With none, the last usable entry wins, e.g. ["back","front"] gives 1. If nothing
		// matches, -1 is stored and returned.
		CameraType currentMatchDevice = CameraType.fromString(cameraDevice);
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		int numberOfCameras = Camera.getNumberOfCameras();
		mCameraIndex = -1;

		for (String deviceName : devices) {
			CameraType device = CameraType.fromString(deviceName);

			if (device == null || device.index > numberOfCameras) {
				continue;
			}

			try {
				Camera.getCameraInfo(device.index, cameraInfo);

				// Match current
				if (currentMatchDevice != null && cameraInfo.facing == currentMatchDevice.index) {
					mCameraIndex = currentMatchDevice.index;
				}

				// otherwise pick the last available one
				if (currentMatchDevice == null) {
					mCameraIndex = device.index;
				}
			} catch (Exception e) {
			}
		}

		return mCameraIndex;
	}

	/**
	 * Set and save the current flash mode.
	 *
	 * @param flashMode string to set the flash mode
	 */
	public void setFlashMode(String flashMode) {
		if (flashMode == null) {
			return;
		}

		// Only auto, on and off are accepted; other values keep the previous mode, which
		// setCameraParameters applies only if the hardware lists it.
		if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
			mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
		} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
			mFlashMode = Camera.Parameters.FLASH_MODE_ON;
		} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
			mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
		}

	}

	/**
	 * Only stored; open() installs it as the repeating preview callback, so set it before open()
	 * for every frame.
	 */
	public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
		mPreviewCallback = previewCallback;
	}

	public void setOneShotPreviewCallback(Camera.PreviewCallback previewCallback) {
		// With no live camera, the callback is neither installed nor stored.
		if (camera != null && !mIsCameraReleased) {
			mPreviewCallback = previewCallback;
			camera.setOneShotPreviewCallback(mPreviewCallback);
		}
	}

	/**
	 * Set the torch mode.
	 */
	public void setTorchMode(String torchMode) {
		if (torchMode == null) {
			return;
		}

		// Only "on" changes the flag and nothing here resets it, so other values keep the current
		// setting; it applies at the next setCameraParameters.
		if (torchMode.equals("on")) {
			mTorchMode = true;
		}
	}

	public void startPreview() {
		try {
			// Opens lazily at mCameraIndex; open and start failures are logged, not thrown.
			Camera camera = this.camera;
			if (camera == null) {
				open(mCameraIndex);
			}

			this.camera.startPreview();
		} catch (Exception e) {
			Timber.w("Unable to start camera preview!", e);
		}
	}


	public void stopPreview() {
		if (camera == null || mIsCameraReleased) {
			return;
		}

		camera.stopPreview();
	}

	public void setCameraIndex(int cameraIndex) {
		this.mCameraIndex = cameraIndex;
	}

	public CameraType switchCamera() {
		// Toggle between front and rear camera

		CameraType nextType;

		// Changes only the index, and any index other than front's, including -1, selects front;
		// callers must release and reopen for the switch to apply.
		if (mCameraIndex == CameraType.frontCamera.index) {
			nextType = CameraType.rearCamera;
		} else {
			nextType = CameraType.frontCamera;
		}

		mCameraIndex = nextType.index;

		return nextType;
	}

	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
		if (camera != null) {
			camera.takePicture(shutter, raw, postview, jpeg);
		}
	}

	/**
	 * Walks sizes in list order, stops at the first that is narrower or shorter than w×h, and
	 * keeps the last size before it that is also a picture size; otherwise the first entry is
	 * used. An empty list makes get(0) throw, which getBestHolderSize catches.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;

		for (Camera.Size size : sizes) {
			if ((size.width < w) || (size.height < h))
				break;

			if (checkPictureSizeSupported(size))
				optimalSize = size;

		}

		// If no optimal size was found, fall back to the first supported size
		if (optimalSize == null)
			optimalSize = sizes.get(0);

		return optimalSize;
	}

	private boolean checkPictureSizeSupported(Camera.Size sizeToCheck) {
		List<Camera.Size> pictureSizes = camera.getParameters().getSupportedPictureSizes();

		for (Camera.Size item : pictureSizes) {
			if (sizeToCheck.width == item.width && sizeToCheck.height == item.height) {
				return true;
			}
		}

		return false;
	}

	@SuppressWarnings("deprecation")
	protected void setCameraParameters() {
		if (camera == null) {
			return;
		}

		try {
			// Each setting has its own try, so one failing lookup does not skip the others; the
			// outer catch covers reading and writing the parameters.
			Camera.Parameters params = camera.getParameters();

			// Set auto-focus mode
			try {
				// Preference order is continuous picture, then macro, then auto; if none is
				// listed, the current focus mode stays.
				List<String> FocusModes = params.getSupportedFocusModes();
				if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
				} else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
			} catch (Exception e) {
				Timber.w("Unable to set Auto Focus", e);
			}

			// Set flash mode
			try {
				List<String> flashSupportedModes = params.getSupportedFlashModes();
				// Torch wins when requested and listed; otherwise the stored flash mode is applied
				// only if listed.
				if (mTorchMode && flashSupportedModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				} else if (flashSupportedModes.contains(mFlashMode)) {
					params.setFlashMode(mFlashMode);
				}
			} catch (Exception e) {
				Timber.w("Unable to set flash mode: " + e.getMessage());
			}

			// Set preview size
			if (mPreviewWidth != null && mPreviewHeight != null) {
				try {
					params.setPreviewSize(mPreviewWidth, mPreviewHeight);
					// Picture size is kept equal to the preview size, which is why
					// getOptimalPreviewSize only accepts sizes that are also picture sizes.
					params.setPictureSize(mPreviewWidth, mPreviewHeight);
				} catch (Exception e) {
					Timber.w("Unable to apply camera photo size", e);
				}
			}

			camera.setParameters(params);
		} catch (Exception e) {
			Timber.e("Unable to setCameraParameters.", e);
		}
	}

	public int getCameraIndex() {
		return mCameraIndex;
	}

	/**
	 * Stores the chosen native size for setCameraParameters, then overwrites that same Size object
	 * with view dimensions rescaled to its aspect. At angle 0, view 1000×600 with 1280×720 chosen
	 * gives width 1280 × 600 / 720 = 1066, so 1066×600 is returned while 1280×720 is saved; at 90
	 * or 270 the height is rescaled instead. Returns null with no camera, zero input or any
	 * failure.
	 */
	public Camera.Size getBestHolderSize(int width, int height) {
		if (camera == null) {
			return null;
		}

		// Return null if no size available
		if (width == 0 || height == 0) {
			return null;
		}

		try {
			Camera.Parameters params = camera.getParameters();
			Camera.Size optimalSize = getOptimalPreviewSize(params.getSupportedPreviewSizes(), width, height);

			if (optimalSize == null) {
				throw new IOException("Unable to get supported sizes from camera");
			}

			int angle = getRotationAngle();

			if (angle != 90 && angle != 270) {
				width = (int) ((double) optimalSize.width * height / (double) optimalSize.height);
			} else {
				height = (int) ((double) optimalSize.width * width / (double) optimalSize.height);
			}


			/* Save preview size */
			this.mPreviewWidth = optimalSize.width;
			this.mPreviewHeight = optimalSize.height;

			/* Report the scaled holder size */
			optimalSize.width = width;
			optimalSize.height = height;

			return optimalSize;
		} catch (Exception e) {
			Timber.w("Unable to apply camera preview size", e);
		}

		return null;
	}

	/**
	 * Saves the holder for later open() calls and binds an open camera at once; a failed bind is
	 * only logged.
	 */
	public void setHolder(SurfaceHolder surfaceHolder) {
		mSurfaceHolder = surfaceHolder;

		// Bind camera to the holder
		if (camera != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (Exception e) {
				Timber.v("Unable to bind camera to holder");
			}
		}
	}
}
