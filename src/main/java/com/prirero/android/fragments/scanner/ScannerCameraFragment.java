/*
 * Shows a live camera preview on a SurfaceView and scans its frames for barcodes with the Play
 * services vision detector, passing the first code's raw value to a ScannerListener. The surface
 * callback drives the lifecycle: once the surface has a size, the camera is opened, set to the
 * display rotation and to the preview size closest to the screen's aspect ratio, and started. When
 * the surface is destroyed, the camera is released. Scanning is a loop of one-shot preview
 * callbacks, each re-armed only after the previous frame's detection task finishes, so the loop
 * ends once previewStarted is cleared.
 */
package com.prirero.android.fragments.scanner;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ImageHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.utils.PermissionHelper;

import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static android.view.Surface.ROTATION_0;
import static android.view.Surface.ROTATION_180;
import static android.view.Surface.ROTATION_270;
import static android.view.Surface.ROTATION_90;

public class ScannerCameraFragment extends Fragment {

	private static final PrireRoApplication app             = PrireRoApplication.getInstance();

	/**
	 * Receives decoded codes; while it is null, detected codes are dropped.
	 */
	private              ScannerListener   listener;
	private              SurfaceView       cameraSurface;
	private              FrameLayout       cameraFrame;
	private              View              contentView;
	private              Handler           backgroundHandler;
	private              HandlerThread     backgroundThread;
	private              BarcodeDetector   barcodeDetector;
	/**
	 * True only after the preview and the scan loop started without an exception; releaseCamera
	 * clears it, which also stops the preview callback from re-arming itself.
	 */
	private              boolean           previewStarted;
	private              Display           display;
	private              Camera            camera;
	private              Camera.Parameters cameraParameters;
	private              Camera.Size       previewSize;
	/**
	 * Index of the opened camera; startCameraPreview passes this field back into openCamera, so it
	 * stays 0 in this class.
	 */
	private              int               cameraId     = 0;
	/**
	 * Reused buffer filled by Camera.getCameraInfo in openCamera and read by getRotationAngle for
	 * the facing and the sensor orientation.
	 */
	private              CameraInfo        cameraInfo   = new CameraInfo();
	/**
	 * Set while a frame is being decoded and read from the background task, so a frame that
	 * arrives during decoding is skipped.
	 */
	boolean currentlyScanning;

	public interface ScannerListener {
		boolean shouldScan();
		void onCodeScanned(String code);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barcodeDetector = new BarcodeDetector.Builder(app).build();
		display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_scanner_camera, container, false);
		cameraFrame = (FrameLayout) contentView.findViewById(R.id.cameraSurfaceFrame);
		cameraSurface = (SurfaceView) contentView.findViewById(R.id.cameraSurfaceView);
		cameraSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder surfaceHolder) {}

			@Override
			public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
				// Ignores changes before a surface exists; previewStarted keeps later resizes from
				// opening the camera again.
				if (surfaceHolder.getSurface() == null) return;
				if (!previewStarted) {
					// When DeviceHelper.isMarshmallow() holds and the camera permission is
					// missing, the preview waits for the permission request, and onGranted starts
					// it.
					if (DeviceHelper.isMarshmallow() && !AppHelper.INSTANCE.hasPermission(Manifest.permission.CAMERA)) {
						requestCameraPermission();
					} else {
						startCameraPreview();
					}
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
				// Also stops the background thread and clears previewStarted, so the next
				// surfaceChanged opens the camera again.
				releaseCamera();
			}
		});
		return contentView;
	}

	private void requestCameraPermission() {
		PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
			@Override
			public void onGranted() {
				startCameraPreview();
			}

			@Override
			public void onDeclined(HashMap<Boolean, List<String>> permission) {
				// On refusal only a toast is shown; the preview stays off until a later
				// surfaceChanged asks again.
				Toast.makeText(getActivity(), TrHelper.getInstance().find("camera_nav.no_access"), Toast.LENGTH_SHORT).show();
			}
		}, Manifest.permission.CAMERA);
	}

	/**
	 * The camera must be open and configured before it is bound to the holder and started, and
	 * scanning registers its callback on the running camera. If opening failed, camera is null,
	 * setCameraParameters returns early and the null call inside the try is caught, leaving
	 * previewStarted false.
	 */
	private void startCameraPreview() {
		openCamera(cameraId);
		setCameraParameters();
		try {
			camera.setPreviewDisplay(cameraSurface.getHolder());
			camera.startPreview();
			startScanning();
			previewStarted = true;
		} catch (Exception e) {
			previewStarted = false;
			Timber.e("Unable to start camera preview: " + e.getMessage());
		}
	}

	private void openCamera(int cameraId) {
		// Keeps a running camera with the same id instead of opening it a second time.
		if (camera != null && previewStarted && this.cameraId == cameraId) return;
		this.cameraId = cameraId;
		try {
			camera = Camera.open(cameraId);
			Camera.getCameraInfo(cameraId, cameraInfo);
			cameraParameters = camera.getParameters();
		} catch (RuntimeException e) {
			Timber.e("Error while creating camera: " + e.getMessage());
		}
	}

	private void setCameraParameters() {
		if (camera == null || cameraParameters == null) return;

		// The preview display and the picture rotation use the same angle from getRotationAngle.
		int rotationAngle = getRotationAngle();
		Timber.e("rotation angle: " + rotationAngle);
		camera.setDisplayOrientation(rotationAngle);
		cameraParameters.setRotation(rotationAngle);

		cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		cameraParameters.setPreviewFrameRate(30);

		cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

		Point screenSize = new Point();
		display.getSize(screenSize);
		// True when the computed angle is 0 or 180; with a back sensor at 90 and the display at
		// rotation 0 the angle is 90, so a 1080x1920 screen gives screenWidth 1920, screenHeight
		// 1080 and a ratio of about 1.78, which matches landscape preview sizes.
		boolean isDisplayPortrait = rotationAngle == 0 || rotationAngle == 180;
		float screenWidth = isDisplayPortrait ? screenSize.x : screenSize.y;
		float screenHeight = isDisplayPortrait ? screenSize.y : screenSize.x;
		float screenRatio = screenWidth / screenHeight;

		previewSize = getOptimalPreviewSize(screenRatio);
		cameraParameters.setPreviewSize(previewSize.width, previewSize.height);

		double cameraRatio = previewSize.width / (double)previewSize.height;
		LayoutParams surfaceParameters = cameraSurface.getLayoutParams();
		// The surface's layout params are resized to the preview ratio and then assigned to
		// cameraFrame; in the false branch, a view 1080 wide with a 1920x1080 preview gets height
		// 1080 * 1.78 = 1920, and its width fills the parent.
		if (isDisplayPortrait) {
			surfaceParameters.height = LayoutParams.MATCH_PARENT;
			surfaceParameters.width = (int) (contentView.getHeight() * cameraRatio);
		} else {
			surfaceParameters.width = LayoutParams.MATCH_PARENT;
			surfaceParameters.height = (int) (contentView.getWidth() * cameraRatio);
		}
		cameraFrame.setLayoutParams(surfaceParameters);

		try {
			// If the camera rejects the settings, the exception is reported instead of aborting
			// the preview start.
			camera.setParameters(cameraParameters);
		} catch (RuntimeException e) {
			ReportingUtils.logHandledException(e, "ScannerCameraFragment CameraParameters issue");
		}
	}

	/**
	 * Returns the first supported size whose width/height ratio equals screenRatio exactly;
	 * otherwise it returns the size with the smallest absolute ratio difference, keeping the
	 * earliest on ties. For a screen ratio of 1920/1080, the sizes 640x480 (1.33) and 1280x720
	 * (1.78) give 1280x720 through exact equality. An empty list returns null.
	 */
	private Camera.Size getOptimalPreviewSize(float screenRatio) {
		Camera.Size optimalSize = null;
		float maxDifference = Float.MAX_VALUE;
		List<Camera.Size> previews = cameraParameters.getSupportedPreviewSizes();
		if (previews == null) {
			throw new RuntimeException("According to docs at least one size must be provided");
		}
		for (Camera.Size size : previews) {
			float currentRatio = size.width / (float)size.height;
			if (currentRatio == screenRatio) return size;
			if (Math.abs(screenRatio - size.width / (float)size.height) < maxDifference) {
				maxDifference = Math.abs(screenRatio - size.width / (float)size.height);
				optimalSize = size;
			}
		}
		return optimalSize;
	}

	/**
	 * Leaves the camera alone when none is open, but still stops the background thread.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewStarted = false;
		}
		stopBackgroundThread();
	}

	/**
	 * A one-shot callback delivers a single frame; the callback registers itself again after each
	 * detection, so only one frame is processed at a time.
	 */
	private void startScanning() {
		startBackgroundThread();
		camera.setOneShotPreviewCallback(previewCallback);
	}

	/**
	 * A new thread is created on each start, and stopBackgroundThread quits it when the camera is
	 * released.
	 */
	private void startBackgroundThread() {
		backgroundThread = new HandlerThread("Scanner Background Thread", Process.THREAD_PRIORITY_BACKGROUND);
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
	}

	private void stopBackgroundThread() {
		// Both fields are set together in startBackgroundThread, so a non-null handler means there
		// is a thread to quit.
		if (backgroundHandler != null) {
			backgroundThread.quit();
			backgroundThread = null;
			backgroundHandler = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			// Tablets keep their current orientation and phones are forced to portrait; the screen
			// stays on while the fragment is resumed.
			getActivity().setRequestedOrientation(app.isTablet() ? SCREEN_ORIENTATION_LOCKED : SCREEN_ORIENTATION_PORTRAIT);
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() != null) {
			// Undoes the orientation and keep-screen-on settings from onResume.
			getActivity().setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED);
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the detector created in onCreate when the fragment is destroyed.
		barcodeDetector.release();
	}

	/**
	 * Converts the display rotation into the clockwise preview rotation for this camera. For a
	 * back camera with sensor orientation 90 at display rotation 90: (90 - 90 + 360) % 360 = 0.
	 * Front cameras mirror the image, so the sum is subtracted from 360: sensor 270 at rotation 0
	 * gives (360 - 270) % 360 = 90.
	 */
	private int getRotationAngle() {
		int rotation = display.getRotation();
		int degrees = 0;
		switch (rotation) {
			case ROTATION_0: degrees = 0; break;
			case ROTATION_90: degrees = 90; break;
			case ROTATION_180: degrees = 180; break;
			case ROTATION_270: degrees = 270; break;
		}
		return cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT
				? (360 - ((cameraInfo.orientation + degrees) % 360)) % 360
				: (cameraInfo.orientation - degrees + 360) % 360;
	}


	/**
	 * Each delivered frame is decoded inside a SimpleTask; previewSize must still match the
	 * frame's dimensions for the bitmap conversion.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(final byte[] data, final Camera camera) {
			new SimpleTask() {
				@Override
				protected void doInBackground() {
					if (currentlyScanning) return;
					currentlyScanning = true;
					try {
					Bitmap bmp = ImageHelper.previewImageToBitmap(data, previewSize.width, previewSize.height);

					Frame frame = new Frame.Builder().setBitmap(bmp).build();
					SparseArray<Barcode> barcodes = barcodeDetector.detect(frame);

					// Only the first detected barcode is used, and only when a listener exists and
					// shouldScan returns true.
					if (barcodes.size() > 0) {
						Barcode thisCode = barcodes.valueAt(0);
						String rawData = thisCode.rawValue;

						if (listener != null && listener.shouldScan()) {
							listener.onCodeScanned(rawData);
						}
					}
					// Recycled only on the normal path; the finally block clears the busy flag
					// even if detection throws.
					bmp.recycle();
					} finally {
						currentlyScanning = false;
					}
				}

				@Override
				protected void onSuccess() {
					super.onSuccess();
					// Re-arms after both success and error, so one failed frame does not end
					// scanning; releasing the camera clears previewStarted, which ends the loop.
					if (previewStarted){
						camera.setOneShotPreviewCallback(previewCallback);
					}
				}

				@Override
				protected void onError(Throwable th) {
					super.onError(th);
					if (previewStarted){
						camera.setOneShotPreviewCallback(previewCallback);
					}
				}
			}.execute();
		}
	};

	/**
	 * Can be set or replaced at any time; the task reads the current value for each frame.
	 */
	public void setListener(ScannerListener listener) {
		this.listener = listener;
	}
}
