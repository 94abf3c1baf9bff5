/*
 * Shows a full-screen camera dialog that takes a photo or records a video and passes the result to
 * a CameraDialogCallbacks object. A tap decodes the JPEG on a worker thread and shows it in
 * preview mode; accepting saves it, registers it in MediaStore and reports its URI. A long press
 * starts MediaRecorder with a countdown. A tap, the back key or the last countdown tick stops it,
 * compresses the clip and reports its URI with a thumbnail. The surface callback opens the camera
 * and starts the preview. The mode field and the isRecording, isCameraWorking and disableAutoFocus
 * flags gate which input is acted on. The camera is unlocked for the recorder and must be relocked
 * before it is released, which onPause does in that order.
 */
package com.prirero.android.fragments.dialogs.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.base.Verify;
import com.google.common.io.Files;
import com.jakewharton.rxbinding2.view.RxView;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.camera.FocusTarget;
import com.prirero.android.fragments.dialogs.OrientationAwareDialogFragment;
import com.prirero.android.helpers.CameraHelper;
import com.prirero.android.helpers.CompressionHelper;
import com.prirero.android.helpers.ImageHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Reads its setup from fragment arguments: the reveal origin, the maximum recording length and the
 * allowed media types. Results leave only through the callbacks object set with
 * setCameraDialogCallbacks.
 */
public class CameraDialogFragment extends OrientationAwareDialogFragment {

	public static final String PHOTO_FILE_FORMAT = ".jpg";

	public static final String DATE_FORMAT = "yyyy.MM.dd HH-mm-ss";
	public static final String DEFAULT_SAVE_DIRECTORY = "PrireRo";
	public static final String PHOTOS_FOLDER = DEFAULT_SAVE_DIRECTORY + "/Photos";
	public static final String CLIPPING_BACKGROUND = "CameraDialogFragment#ClippingBackground";
	public static final String MEDIA_SUPPORTED_TYPES_ARG = "FeedCameraDialogFragment#MEDIA_SUPPORTED_TYPES_ARG";
	public static final String MAX_VIDEO_RECORDING_LENGTH_ARG = "FeedCameraDialogFragment#MAX_VIDEO_RECORDING_LENGTH";
	private static final int FOCUS_PRIORITY_MULTIPLIER = 10;
	public static final String REVEAL_FROM_X_ARG = "FeedCameraDialogFragment#EVENT_X";
	public static final String REVEAL_FROM_Y_ARG = "FeedCameraDialogFragment#EVENT_Y";
	public static final int THROTTLE_DURATION = 2000;
    public static final int REVEAL_CONCEAL_ANIMATION_DURATION = 600;
	public static final int ROTATION_ANIMATION_DURATION = 400;
	private enum Mode {CAPTURE, PREVIEW}

	private android.hardware.Camera camera;
	private SurfaceView cameraPreviewSurface;
	private FrameLayout cameraFrame;
	private ImageView captureButton;
	private TextView captureLabel;
	private ImageView switchCameraButton;
	private ImageView imagePreview;
	private ImageView acceptPreviewButton;
	private ImageView rejectPreviewButton;
	private ProgressBar progressBar;

	private ViewGroup view;

	private Bitmap previewBitmap;
	private boolean previewStarted;
	/**
	 * True while a picture is being decoded or a recording is being set up or running; the capture
	 * click ignores taps while it is set, so a second takePicture cannot start before the first
	 * finishes.
	 */
	private boolean isCameraWorking;
	/**
	 * Stays null until the first enterCaptureMode call, so the first surfaceChanged always goes
	 * through enterCaptureMode rather than only restarting the preview.
	 */
	private Mode mode;
	private int cameraId;
	private FocusTarget focusTarget;
	private Camera.Parameters cameraParameters;
	/**
	 * Filled in place by Camera.getCameraInfo in openCamera; its facing and orientation feed every
	 * rotation calculation, so it must describe the camera that is currently open.
	 */
	private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	private TimeInterpolator rotateInterpolator = new AnticipateOvershootInterpolator();
	/**
	 * Set while a picture or recording is in progress so touches on the preview do not cancel
	 * autofocus or change focus parameters mid-capture.
	 */
	private boolean disableAutoFocus = false;

	// Media Recorder
	private MediaRecorder mediaRecorder;
    private Camera.Size optimalVideoSize;
	private File outputMediaVideoFile;
	private LinearLayout recordingCountdownLayout;
	private CameraDialogCallbacks cameraDialogCallbacks;
	private Disposable startRecordVideoTaskDisposable;
	private Disposable stopRecordVideoAndDismissDisposable;
	private boolean isRecording;
	private Disposable recordingCountdownDisposable;
	/**
	 * Used when the argument is absent; it is both the countdown start and, times 1000, the
	 * MediaRecorder maximum duration.
	 */
	private int maxVideoRecordingLengthSeconds = 30;
	private CamcorderProfile camcorderProfile;
	private TextView videoCountdown;
	/**
	 * An empty list allows both photos and videos; otherwise only the entries "image" and "video"
	 * are checked.
	 */
	private ArrayList<String> mediaSupportedTypesList = new ArrayList<>();
	/**
	 * Written on the background thread in compressVideoAndRemoveOriginalOne before the URI is
	 * emitted, then read on the main thread in the success callback.
	 */
	private Bitmap videoThumbnail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window window = dialog.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// The background bitmap is applied once and removed from the arguments, so a recreated
		// dialog falls back to the theme's primary color.
		if (getArguments() != null && getArguments().get(CLIPPING_BACKGROUND) != null) {
			window.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) getArguments().get(CLIPPING_BACKGROUND)));
			getArguments().remove(CLIPPING_BACKGROUND);
		} else {
			window.setBackgroundDrawable(new ColorDrawable(Themer.getColorPrimary()));
		}

		// Back is consumed on both key down and key up but acts only on ACTION_UP, so one press
		// triggers one stop or dismiss. While recording it stops and delivers the clip instead of
		// closing with the reveal.
		dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() != KeyEvent.ACTION_UP) return true;
                if (isRecording) {
                    disposeRecordingCountdown();
                    stopRecordVideoAndDismiss();
                } else {
                    dismissWithAnimation(true);
                }
                return true;
			}
			return false;
		});
		return dialog;
	}

	public void setCameraDialogCallbacks(CameraDialogCallbacks cameraDialogCallbacks) {
		this.cameraDialogCallbacks = cameraDialogCallbacks;
	}

	@SuppressLint({"CheckResult", "ClickableViewAccessibility"})
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = (ViewGroup) inflater.inflate(R.layout.fragment_feed_camera, container, true);
		cameraId = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		cameraPreviewSurface = (SurfaceView) view.findViewById(R.id.cameraView);
		cameraFrame = (FrameLayout) view.findViewById(R.id.cameraPreviewFrame);
        recordingCountdownLayout = (LinearLayout) view.findViewById(R.id.llRecordingCountdown);
        videoCountdown = (TextView) recordingCountdownLayout.findViewById(R.id.tvCountdown);
		acceptPreviewButton = (ImageView) view.findViewById(R.id.btnAcceptPreview);
		rejectPreviewButton = (ImageView) view.findViewById(R.id.btnRejectPreview);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.getIndeterminateDrawable().setColorFilter(Themer.getColorPrimary(), PorterDuff.Mode.SRC_IN);
		// The surface callback, not this method, opens the camera and starts the preview once the
		// surface exists.
		cameraPreviewSurface.getHolder().addCallback(cameraSurfaceCallback);
		cameraPreviewSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		imagePreview = (ImageView) view.findViewById(R.id.imagePreview);
		captureButton = (ImageView) view.findViewById(R.id.btnCapture);
		captureLabel = (TextView) view.findViewById(R.id.tvCaptureLabel);
		switchCameraButton = (ImageView) view.findViewById(R.id.btnSwitchCameras);

		if (getArguments() != null) {
			if (getArguments().get(REVEAL_FROM_X_ARG) != null && getArguments().get(REVEAL_FROM_Y_ARG) != null) {
				// The listener removes itself on the first layout so the reveal runs once. The end
				// radius is the view's diagonal, so the circle covers the whole view from any
				// origin, e.g. sqrt(1080² + 1920²) ≈ 2203 px for a 1080x1920 view.
				view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						v.removeOnLayoutChangeListener(this);
						Animator reveal = ViewAnimationUtils.createCircularReveal(v, getArguments().getInt(REVEAL_FROM_X_ARG), getArguments().getInt(REVEAL_FROM_Y_ARG), 0,
								(float) Math.sqrt(view.getMeasuredWidth() * view.getMeasuredWidth() + view.getMeasuredHeight() * view.getMeasuredHeight())).setDuration(REVEAL_CONCEAL_ANIMATION_DURATION);
						reveal.setInterpolator(new AccelerateInterpolator());
						reveal.start();
					}
				});
			}

            // Falls back to 30 seconds when the argument is missing; setCountDownTextValue later
            // verifies it is at least 1.
            maxVideoRecordingLengthSeconds = getArguments().getInt(MAX_VIDEO_RECORDING_LENGTH_ARG, 30);

			if (getArguments().getStringArrayList(MEDIA_SUPPORTED_TYPES_ARG) != null) {
				mediaSupportedTypesList = getArguments().getStringArrayList(MEDIA_SUPPORTED_TYPES_ARG);
			}
		}

		initListeners();
		return view;
	}

	//region Initialisation
	private void takeCameraPictureTask() {
		// The saved rotation offset is read again later for the front-camera angle and the EXIF
		// orientation, so it is captured before the shutter fires. Both flags stay set until the
		// main-thread post below clears them.
		orientationListener.saveRotationOffset();
		disableAutoFocus = true;
		isCameraWorking = true;
		// Only the JPEG callback is supplied; decoding runs on a new thread so the full-size image
		// is not processed on the main thread.
		camera.takePicture(null, null, null, (imageData, camera) ->
			new Thread(() -> {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the dimensions, without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

				// Get the original dimension
				int width = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
				int height = options.outWidth > options.outHeight ? options.outHeight : options.outWidth;

				// Get dimension of the dialog
				int previewWidth = view.getMeasuredWidth() > view.getMeasuredHeight() ? view.getMeasuredWidth() : view.getMeasuredHeight();
				int previewHeight = view.getMeasuredWidth() > view.getMeasuredHeight() ? view.getMeasuredHeight() : view.getMeasuredWidth();

				// Calculate inSampleSize
				int inSampleSize = Math.min(width / previewWidth, height / previewHeight);

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				options.inSampleSize = inSampleSize;
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

				Matrix matrix = new Matrix();
				int rotationAngle = getRotationAngle();
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					rotationAngle = (rotationAngle + (orientationListener.getSavedRotationOffset() - display.getRotation() == 0 || orientationListener.getSavedRotationOffset() - display.getRotation() == 180 ? 180 : 0)) % 360;
					matrix.postScale(-1, 1);
				}

				// Uses the same getRotationAngle formula that setCameraParameters passes to
				// setDisplayOrientation.
				matrix.setRotate(rotationAngle);
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				// createBitmap may return the source itself when no transform applies, so the
				// source is recycled only when a new bitmap was made.
				if (!bitmap.equals(rotatedBitmap)) bitmap.recycle();
				// View and mode changes must happen on the main thread, so the result is posted to
				// the main looper before entering preview mode.
				new Handler(Looper.getMainLooper()).post(() -> {
					disableAutoFocus = false;
					progressBar.setVisibility(View.GONE);
					isCameraWorking = false;
					enterPreviewMode(new Bitmap[]{rotatedBitmap});
				});
			}
		).start());
	}

	/**
	 * Wires tap-to-focus, a tap to photograph or stop recording, and a long press to record. The
	 * click stream ends when the button detaches and drops clicks within 400 ms of the last
	 * accepted one.
	 */
	@SuppressLint({"CheckResult", "ClickableViewAccessibility"})
	private void initListeners() {
		cameraPreviewSurface.setOnTouchListener((v, event) -> {
			// Returns false so the touch is not consumed. It runs for every touch action, and
			// calculateTapArea yields a real area only for ACTION_DOWN.
			if (!disableAutoFocus && mode == Mode.CAPTURE) {
				focusAtTouchEvent(event);
			}
			return false;
		});

		RxView.clicks(captureButton)
				.takeUntil(RxView.detaches(captureButton))
				.throttleFirst(400, TimeUnit.MILLISECONDS)
				.subscribe(clickEvent -> {
					// A click while recording stops it; otherwise a photo is taken only if no
					// capture is running and photos are allowed. The early return keeps the
					// progress bar hidden when the click does nothing.
					if (isRecording) {
						disposeRecordingCountdown();
						stopRecordVideoAndDismiss();
					} else if (!isCameraWorking && canTakePictures()) {
						takeCameraPictureTask();
					} else {
						return;
					}
					showProgressBar();
				});

		// Long-press recording and the capture label exist only when videos are allowed.
		if (canTakeVideos()) {
			showCaptureLabel();
			RxView.longClicks(captureButton)
					.subscribe(longClickEvent -> {
						if (!isRecording) {
							orientationListener.saveRotationOffset();
							disableAutoFocus = true;
							isCameraWorking = true;
                            animateViews(View.GONE, switchCameraButton, captureLabel);
							// startRecordVideo runs on the single-thread scheduler that
							// stopRecordVideoAndDismiss also uses, so a stop requested right after
							// the long press runs only after the start has finished. On failure
							// the flags and the hidden controls are restored.
							startRecordVideoTaskDisposable = Observable.fromCallable(this::startRecordVideo)
									.subscribeOn(Schedulers.single())
									.observeOn(AndroidSchedulers.mainThread())
									.subscribe(isStarted -> {
										if (!isStarted) {
											disableAutoFocus = false;
											isCameraWorking = false;
											animateViews(View.VISIBLE, switchCameraButton, captureLabel);
											return;
										}
										// The text is set to the full length first because the
										// interval's first tick arrives only one second later.
										updateCaptureButtonBackground(true);
										setCountDownTextValue();
										startRecordingCountdown();
									}, Timber::e);
						}
					});
		}
	}

	private void showProgressBar() {
		cameraPreviewSurface.setBackgroundColor(Color.BLACK);
		progressBar.setVisibility(View.VISIBLE);
		// Hides every capture control so no further input arrives while the result is being
		// produced.
		animateViews(View.GONE, captureButton, switchCameraButton, captureLabel, recordingCountdownLayout);
	}

	private void showCaptureLabel() {
		captureLabel.setVisibility(View.VISIBLE);
	}
	private void hideRecordingCountdown() {
		recordingCountdownLayout.setVisibility(View.GONE);
	}

	private void updateCaptureButtonBackground(boolean recordingActive) {
		if (recordingActive) {
			captureButton.setImageResource(R.drawable.button_recording_camera);
        } else {
			captureButton.setImageResource(R.drawable.button_camera);
		}
	}

	private void startRecordingCountdown() {

        // Example with 30 seconds: ticks at 1 s through 30 s emit 30, 29, ... 1, and take ends the
        // stream after those 30 values.
        Observable<Long> observable = Observable.interval(1, TimeUnit.SECONDS)
                .take(maxVideoRecordingLengthSeconds)
                .map(seconds -> maxVideoRecordingLengthSeconds - seconds)
                .observeOn(AndroidSchedulers.mainThread());

        recordingCountdownDisposable = observable.subscribe(timeTillFinished -> {
            videoCountdown.setText(DateUtils.formatElapsedTime(timeTillFinished));
			// Only the tick showing 1, at the full length, stops the recording. A click or
			// back-key stop disposes this subscription first, so this branch cannot run a second
			// stop.
			if (timeTillFinished == 1) {
                showProgressBar();
                stopRecordVideoAndDismiss();
            }
        }, Timber::e);
        animateViews(View.VISIBLE, recordingCountdownLayout);
	}

    private void setCountDownTextValue() {
        // Verify throws below one second; with take(0) the countdown would emit nothing and this
        // stop branch would never be reached.
        Verify.verify(maxVideoRecordingLengthSeconds >= 1, "Video max recording seconds less than one second!");
        videoCountdown.setText(DateUtils.formatElapsedTime(maxVideoRecordingLengthSeconds));
    }

	private boolean startRecordVideo() {
		// isRecording is set only after start succeeds; on failure the recorder is released, which
		// also relocks the camera.
		if (prepareVideoRecorder()) {
			mediaRecorder.start();
			isRecording = true;
			return true;
		} else {
			releaseMediaRecorder();
			return false;
		}
	}

	private void stopRecordVideoAndDismiss() {
		// RxJava 2 fromCallable turns a null return into a NullPointerException, so when no clip
		// exists the error branch runs and still resets the button and dismisses. On success the
		// callback gets the URI and thumbnail, and completion then dismisses.
		stopRecordVideoAndDismissDisposable = Observable.fromCallable(this::stopRecordAndCompressVideo)
                .subscribeOn(Schedulers.single())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(compressedVideoUri -> cameraDialogCallbacks.onVideoAvailable(compressedVideoUri, videoThumbnail), e -> {
					Timber.e(e);
					updateCaptureButtonBackground(false);
					dismissWithAnimation(false);
				}, () -> {
					updateCaptureButtonBackground(false);
                    dismissWithAnimation(false);
                });
	}

    @Nullable
	private Uri stopRecordAndCompressVideo() {
        try {
            // When stop() throws, the recorded file is unusable; it is deleted, so
            // compressVideoAndRemoveOriginalOne finds nothing and returns null.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // RuntimeException is thrown when stop() is called immediately after start()
            Timber.d("RuntimeException: stop() is called immediately after start()");
            deleteNonCompressedVideoFile();
        }
		// The recorder is released before the camera because releaseMediaRecorder relocks a
		// still-open camera; the camera is already released when the compression below runs.
		releaseMediaRecorder();
		if (camera != null) camera.lock();
		isRecording = false;
		releaseCamera();
		return compressVideoAndRemoveOriginalOne();
	}

    /**
     * Compresses the raw clip to the chosen video size in Pictures/PrireRo/Videos, registers the
     * compressed path in MediaStore, deletes the raw clip and returns the URI of the moved
     * compressed file. Returns null when the raw clip is missing, for example after a failed stop.
     */
    @Nullable
	private Uri compressVideoAndRemoveOriginalOne() {
		File compressedVideoOutputPathDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PrireRo/Videos");

		if (!outputMediaVideoFile.exists()) {
			return null;
		}

		String compressedVideoPath = CompressionHelper.compressVideo(PrireRoApplication.getInstance(), outputMediaVideoFile.getPath(), compressedVideoOutputPathDirectory.getPath(), optimalVideoSize.width, optimalVideoSize.height);
		// The thumbnail is read from the raw clip, so this must run before
		// deleteNonCompressedVideoFile below.
		videoThumbnail = getVideoThumbnail(outputMediaVideoFile);

		ContentValues videoValues = new ContentValues();
		String date = new SimpleDateFormat(DATE_FORMAT).format(new Date());
		videoValues.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
		videoValues.put(MediaStore.Video.Media.TITLE, date);
		videoValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		videoValues.put(MediaStore.Video.Media.DATA, compressedVideoPath);
		PrireRoApplication.getInstance().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);
		deleteNonCompressedVideoFile();

		return Uri.parse(renameVideoFile(compressedVideoPath));
	}

	/**
	 * Moves the file to file.mp4 in the videos folder and returns its absolute path; an
	 * IOException is printed and the method falls through to its fallback return.
	 */
	private String renameVideoFile(String pathToFile) {
		try {
			File file = new File(pathToFile);
			File newFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PrireRo/Videos");
			File to = new File(newFile, "file.mp4");
			Files.move(file, to);
			return to.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns true only when the file existed and the delete succeeded.
	 */
	private boolean deleteNonCompressedVideoFile() {
		if (outputMediaVideoFile.exists()) {
			return outputMediaVideoFile.delete();
		}
		return false;
	}

	private Bitmap getVideoThumbnail(File outputMediaVideoFile) {
		return ThumbnailUtils.createVideoThumbnail(outputMediaVideoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
	}
    //endregion

	@Override
	public void onResume() {
		super.onResume();
		// Locks the activity's current orientation and keeps the screen on; onPause undoes both.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onPause() {
		super.onPause();

		// A recording interrupted by pause is discarded: its raw file is deleted and the recording
		// UI reset, without compressing or calling back.
		if (isRecording) {
			deleteNonCompressedVideoFile();
			resetVideoRecordingLayout();
			isRecording = false;
			disableAutoFocus = false;
			isCameraWorking = false;
		}
		// releaseMediaRecorder runs first because it relocks the camera, which must still be open.
		// Then the camera is released. Both calls do nothing when already released.
		releaseMediaRecorder();
		releaseCamera();

		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void resetVideoRecordingLayout() {
		disposeRecordingCountdown();
		hideRecordingCountdown();
		updateCaptureButtonBackground(false);
        showCaptureLabel();
	}

	@Override
	public void onRotation(int newOrientation) {
		rotateViews(newOrientation);
	}

	//region Camera related logic
	private void openCamera(int cameraId) {
		// Skips reopening only when a camera is open, previewing and already the requested one. A
		// failure to open is only logged and leaves camera unassigned, so callers must cope with a
		// null camera.
		if (camera != null && previewStarted && this.cameraId == cameraId) return;
		this.cameraId = cameraId;
		try {
			camera = android.hardware.Camera.open(cameraId);
			android.hardware.Camera.getCameraInfo(cameraId, cameraInfo);
			cameraParameters = camera.getParameters();
		} catch (RuntimeException e) {
			PrireRoLog.e(this.getClass().getCanonicalName(), "Error while creating camera: " + e.getMessage());
		}
	}

	private void startCameraPreview() {
		// Opening must precede setCameraParameters, which returns early without a camera or its
		// parameters. If no camera could be opened, the exception from the calls below is caught
		// and previewStarted is set to false.
		openCamera(cameraId);
		setCameraParameters();
		try {
			camera.setPreviewDisplay(cameraPreviewSurface.getHolder());
			camera.startPreview();
			previewStarted = true;
		} catch (Exception e) {
			previewStarted = false;
			PrireRoLog.e(this.getClass().getCanonicalName(), "Unable to start camera preview: " + e.getMessage());
		}
	}

	private void startFaceDetection() {
	}

	/**
	 * From back it moves to front only when the device reports a front camera; otherwise the same
	 * back camera is reopened. Stopping and releasing first leaves camera null, so openCamera's
	 * guard does not skip the reopen.
	 */
	private void switchCameras() {
		switch (cameraId) {
			case android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK:
				if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
					cameraId = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
				}
				break;
			case android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT:
				cameraId = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
				break;
		}
		stopCameraPreview();
		releaseCamera();
		startCameraPreview();
	}

	private void stopCameraPreview() {
		try {
			camera.stopPreview();
			previewStarted = false;
		} catch (Exception e) {
			PrireRoLog.e(this.getClass().getCanonicalName(), "Unable to stop camera preview: " + e.getMessage());
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewStarted = false;
		}
	}

	/**
	 * Picks the picture size by screen ratio, the preview size by picture ratio and the video size
	 * by surface size. It then sizes the preview frame and applies all parameters in the one
	 * setParameters call at the end.
	 */
	private void setCameraParameters() {
		if (camera == null || cameraParameters == null) return;

		int rotationAngle = getRotationAngle();
		camera.setDisplayOrientation(rotationAngle);
		cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		cameraParameters.setPreviewFrameRate(20);

		Point displaySize = new Point();
		display.getSize(displaySize);

		final float screenProp;

		// The ratio is flipped for 90 and 270 degrees so it is in the sensor's orientation; e.g. a
		// portrait 1080x1920 display with a camera angle of 90 gives 1920/1080 ≈ 1.78.
		if (rotationAngle == 0 || rotationAngle == 180) {
			screenProp = (float) displaySize.x / displaySize.y;
		} else {
			screenProp = (float) displaySize.y / displaySize.x;
		}

		Camera.Size pictureSize = getOptimalCaptureSize(screenProp);
		cameraParameters.setPictureSize(pictureSize.width, pictureSize.height);

		final float previewProp = (float) pictureSize.width / pictureSize.height;
		Camera.Size previewSize = getOptimalPreviewSize(previewProp);
        cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        optimalVideoSize = getOptimalVideoSize(cameraPreviewSurface.getWidth(), cameraPreviewSurface.getHeight());
        initCamcorderProfile(optimalVideoSize);

		// The frame height is the view width times the preview's width-to-height ratio, e.g. a
		// 1280x960 preview in a 1080 px wide view gives 1080 × 1.333 = 1440 px.
		double previewSizeRatio = (double) previewSize.width / previewSize.height;
		RelativeLayout.LayoutParams previewLayoutParams = (RelativeLayout.LayoutParams) cameraFrame.getLayoutParams();
		previewLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		previewLayoutParams.height = (int) (view.getWidth() * previewSizeRatio);
		cameraFrame.setLayoutParams(previewLayoutParams);
		camera.setParameters(cameraParameters);
	}

    /**
     * Starts from the device's high-quality profile and replaces only the frame size, so encoders,
     * bit rate and frame rate come from that profile.
     */
    private void initCamcorderProfile(Camera.Size optimalVideoSize) {
        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        camcorderProfile.videoFrameWidth = optimalVideoSize.width;
        camcorderProfile.videoFrameHeight = optimalVideoSize.height;
    }

    /**
     * true shrinks the circle toward the reveal origin from the arguments, false toward the view
     * centre. Without those arguments or a view it dismisses at once; otherwise dismiss runs only
     * when the animation ends.
     */
    private void dismissWithAnimation(boolean revealFromDefaultPoint) {
		if (getArguments() == null || getArguments().get(REVEAL_FROM_X_ARG) == null|| getArguments().get(REVEAL_FROM_Y_ARG) == null || getView() == null) {
			dismiss();
			return;
		}

        int clearFromX = revealFromDefaultPoint ? getArguments().getInt(REVEAL_FROM_X_ARG) : getView().getMeasuredWidth() / 2;
        int clearFromY = revealFromDefaultPoint ? getArguments().getInt(REVEAL_FROM_Y_ARG) : getView().getMeasuredHeight() / 2;
        float clearToRadius = (float) Math.sqrt(getView().getMeasuredWidth() * getView().getMeasuredWidth() + getView().getMeasuredHeight() * getView().getMeasuredHeight());
        Animator reveal = ViewAnimationUtils.createCircularReveal(getView(), clearFromX, clearFromY, clearToRadius, 0).setDuration(REVEAL_CONCEAL_ANIMATION_DURATION);
        reveal.setInterpolator(new DecelerateInterpolator());
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                dismiss();
            }
        });
        reveal.start();

	}

	private void enterCaptureMode() {
		// The guard keeps repeated surfaceChanged calls from restarting the preview and replaying
		// the button animations.
		if (mode == Mode.CAPTURE) return;
		startCameraPreview();

		if (canTakeVideos()) {
            animateViews(View.VISIBLE, switchCameraButton, captureButton, captureLabel);
        } else {
            animateViews(View.VISIBLE, switchCameraButton, captureButton);
        }

		animateViews(View.GONE, rejectPreviewButton, acceptPreviewButton);

		switchCameraButton.bringToFront();
		captureButton.bringToFront();

		cameraPreviewSurface.setBackgroundColor(Color.TRANSPARENT);

		// With fewer than two cameras the switch button is hidden; otherwise its click listener is
		// set, replacing any earlier one.
		if (Camera.getNumberOfCameras() < 2) {
			switchCameraButton.setVisibility(View.GONE);
		} else {
			switchCameraButton.setOnClickListener(v -> switchCameras());
		}
		mode = Mode.CAPTURE;
	}

	/**
	 * Views already at the target visibility are skipped so their animation is not replayed.
	 */
	private void animateViews(int visibility, View... views) {
		for (View view : views) {
            if (view.getVisibility() == visibility) { continue; }
			view.startAnimation(CameraHelper.createViewStateAnimation(view, visibility));
		}
	}

	private void enterPreviewMode(Bitmap[] bitmapReference) {
		// A null bitmap sends the dialog back to capture mode.
		if (bitmapReference[0] == null) {
			enterCaptureMode();
			return;
		}

		// The bitmap is stored before the mode check, so a repeated call from surfaceChanged keeps
		// it even though the view setup below is skipped.
		previewBitmap = bitmapReference[0];

		if (mode == Mode.PREVIEW) return;
		// The camera is stopped and released while the photo is reviewed; rejecting calls
		// enterCaptureMode, which reopens it.
		stopCameraPreview();
		releaseCamera();

        animateViews(View.GONE, switchCameraButton, captureButton);
        animateViews(View.VISIBLE, rejectPreviewButton, acceptPreviewButton);

		acceptPreviewButton.bringToFront();
		rejectPreviewButton.bringToFront();

		// The accept button saves this scaled copy, not previewBitmap.
		Bitmap bitmap = ImageHelper.scaleBitmap(previewBitmap);

		imagePreview.setImageBitmap(bitmap);

		acceptPreviewButton.setOnClickListener(v -> saveImageAndReturnResult(bitmap));

		// Reject recycles the bitmap, clears the image view and returns to capture mode, which
		// reopens the camera.
		rejectPreviewButton.setOnClickListener(v -> {
			bitmapReference[0].recycle();
			bitmapReference[0] = null;

			previewBitmap.recycle();
			previewBitmap = null;
			System.gc();
			imagePreview.setImageBitmap(null);

			enterCaptureMode();
		});

		mode = Mode.PREVIEW;
	}

	/**
	 * Cancels any running autofocus and removes the previous focus marker before starting again.
	 * Focus is changed only on cameras supporting FOCUS_MODE_AUTO, and a focus area is set only
	 * when the camera accepts at least one.
	 */
	private void focusAtTouchEvent(MotionEvent event) {
		if (camera != null) {
			camera.cancelAutoFocus();
			if (focusTarget != null) {
				view.removeView(focusTarget);
				focusTarget = null;
			}

			Camera.Parameters params = camera.getParameters();
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				if (!params.getFocusMode().equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				if (params.getMaxNumFocusAreas() > 0) {
					Rect focusRect = calculateTapArea(event, 75);

					List<Camera.Area> focusArea = new ArrayList<>();
					// 1000 is the highest weight a Camera.Area accepts.
					focusArea.add(new Camera.Area(focusRect, 1000));
					params.setFocusAreas(focusArea);
				}
				try {
					camera.setParameters(params);
					camera.startPreview();

					focusTarget = animateFocusTarget(new Point((int) event.getX(), (int) event.getY()));
					// The focus marker view is passed as the autofocus callback.
					camera.autoFocus(focusTarget);
				} catch (Exception e) {
					PrireRoLog.e(this.getClass().getName(), "Unable to set camera parameters: ", e);
				}
			}
		}
	}
    //endregion

	private void saveImageAndReturnResult(Bitmap image) {
		FileOutputStream fileOutputStream = null;
		// Photos go to Pictures/PrireRo/Photos, named with DATE_FORMAT plus the .jpg suffix;
		// mkdirs creates the folders when absent.
		File saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PHOTOS_FOLDER);
		saveDirectory.mkdirs();

		try {
			String date = new SimpleDateFormat(DATE_FORMAT).format(new Date());
			File file = new File(saveDirectory, date + PHOTO_FILE_FORMAT);
			fileOutputStream = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			// The rotation is the saved offset plus the display rotation in degrees, wrapped at
			// 360; e.g. offset 90 and display 270 give 0. The same value is stored as the
			// MediaStore ORIENTATION.
			int rotation = (orientationListener.getSavedRotationOffset() + CameraHelper.surfaceOrientationToDegrees(display.getRotation())) % 360;
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(CameraHelper.degreesToExifOrientation(rotation)));
			exif.saveAttributes();

			ContentValues images = new ContentValues();
			images.put(MediaStore.Images.ImageColumns.ORIENTATION, rotation);
			images.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
			images.put(MediaStore.Images.Media.TITLE, date);
			images.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			images.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

			Uri result = PrireRoApplication.getInstance().getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);

			if (cameraDialogCallbacks != null) {
				cameraDialogCallbacks.onImageAvailable(result);
			}

			// Dismisses only after the file is written and the callback has run; on an I/O error
			// it logs and the dialog stays in preview mode.
			dismissWithAnimation(false);
		} catch (FileNotFoundException ex) {
			PrireRoLog.e(this.getClass().getName(), "Could not open file: ", ex);
		} catch (IOException ex) {
			PrireRoLog.e(this.getClass().getName(), "Error while I/O on file: ", ex);
		} finally {
			// The stream is closed in finally on both the success and the failure path.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ex) {
					PrireRoLog.e(this.getClass().getName(), "Could not close FileOutputStream: ", ex);
				}
			}
		}
	}

	//region Helpers
	private boolean canTakePictures() {
		return mediaSupportedTypesList.isEmpty() || mediaSupportedTypesList.contains("image");
	}

	private boolean canTakeVideos() {
		return mediaSupportedTypesList.isEmpty() || mediaSupportedTypesList.contains("video");
	}

	private FocusTarget animateFocusTarget(Point touchPoint) {
		FocusTarget focusTarget = new FocusTarget.Animator(getActivity(), touchPoint).animate();
		// Turns the marker by the compensation for the current offset minus the display rotation
		// in degrees.
		focusTarget.setRotation(getRotationCompensation(orientationListener.getCurrentRotationOffset()) - CameraHelper.surfaceOrientationToDegrees(display.getRotation()));
		view.addView(focusTarget);
		return focusTarget;
	}

	/**
	 * Maps the touch square from view pixels into the camera's area space of −1000 to 1000 per
	 * axis, with integer arithmetic. Example: width 1080, x 540, radius 75 gives left 465 × 2000 /
	 * 1080 − 1000 = −139 and right 615 × 2000 / 1080 − 1000 = 138. Any action other than
	 * ACTION_DOWN yields an empty rectangle at 0,0.
	 */
	private Rect calculateTapArea(MotionEvent event, @IntRange(from = 1, to = 500) int squareRadius) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			Rect touchRect = new Rect((int) (x - squareRadius), (int) (y - squareRadius), (int) (x + squareRadius), (int) (y + squareRadius));
			return new Rect(
					touchRect.left * 2000 / cameraPreviewSurface.getWidth() - 1000,
					touchRect.top * 2000 / cameraPreviewSurface.getHeight() - 1000,
					touchRect.right * 2000 / cameraPreviewSurface.getWidth() - 1000,
					touchRect.bottom * 2000 / cameraPreviewSurface.getHeight() - 1000);
		}
		return new Rect(0, 0, 0, 0);
	}

	private void rotateViews(int cameraOrientation) {
		// Each control animates to the given angle; the countdown layout is included so its text
		// turns with the buttons.
		captureButton.animate().rotation(cameraOrientation).setDuration(ROTATION_ANIMATION_DURATION).setInterpolator(rotateInterpolator);
		switchCameraButton.animate().rotation(cameraOrientation).setDuration(ROTATION_ANIMATION_DURATION).setInterpolator(rotateInterpolator);
		rejectPreviewButton.animate().rotation(cameraOrientation).setDuration(ROTATION_ANIMATION_DURATION).setInterpolator(rotateInterpolator);
		acceptPreviewButton.animate().rotation(cameraOrientation).setDuration(ROTATION_ANIMATION_DURATION).setInterpolator(rotateInterpolator);
        recordingCountdownLayout.animate().rotation(cameraOrientation).setDuration(ROTATION_ANIMATION_DURATION).setInterpolator(rotateInterpolator);
	}

	/**
	 * Computes the camera's display orientation from its sensor orientation and the screen
	 * rotation, mirrored for the front camera. Example: back sensor 90 at rotation 0 gives (90 − 0
	 * + 360) % 360 = 90; front sensor 270 at rotation 0 gives 270, then (360 − 270) % 360 = 90.
	 */
	private int getRotationAngle() {
		int degrees = 0;
		switch (display.getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		int rotation = 0;
		if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (cameraInfo.orientation + degrees) % 360;
			rotation = (360 - rotation) % 360;
		} else {
			rotation = (cameraInfo.orientation - degrees + 360) % 360;
		}

		return rotation;
	}

	private Camera.Size getOptimalPreviewSize(float targetAspectRatio) {
		// Returns the first size whose ratio equals the target exactly, otherwise the closest
		// ratio, keeping the earlier size on ties; an empty list gives null.
		List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
		if (previewSizes == null) {
			throw new RuntimeException("According to docs at least one size must be provided");
		}

		Camera.Size optimalPreviewSize = null;
		float minDiff = Float.MAX_VALUE;

		for (Camera.Size size : previewSizes) {
			float ratio = (float) size.width / size.height;
			if (ratio == targetAspectRatio) {
				return size;
			}

			if (Math.abs(targetAspectRatio - ratio) < minDiff) {
				optimalPreviewSize = size;
				minDiff = Math.abs(targetAspectRatio - ratio);
			}
		}
		return optimalPreviewSize;
	}

	private Camera.Size getOptimalCaptureSize(float targetAspectRatio) {
		// Same selection as getOptimalPreviewSize, over the supported picture sizes.
		List<Camera.Size> previewSizes = cameraParameters.getSupportedPictureSizes();
		if (previewSizes == null) {
			throw new RuntimeException("According to docs at least one size must be provided");
		}

		Camera.Size optimalPreviewSize = null;
		float minDiff = Float.MAX_VALUE;

		for (Camera.Size size : previewSizes) {
			float ratio = (float) size.width / size.height;
			if (ratio == targetAspectRatio) {
				return size;
			}


			if (Math.abs(targetAspectRatio - ratio) < minDiff) {
				optimalPreviewSize = size;
				minDiff = Math.abs(targetAspectRatio - ratio);
			}
		}
		return optimalPreviewSize;
	}

    /**
     * Picks the supported video size closest in height to the given one that matches the given
     * aspect ratio and is also a supported preview size; ignores the aspect ratio if none matches.
     */
    private Camera.Size getOptimalVideoSize(int w, int h) {
        // The first loop accepts only sizes within 0.1 of the target ratio that are also preview
        // sizes, and the nearest height wins. Example: a 1080x1920 surface gives 0.5625, more than
        // 0.1 from landscape ratios like 1.333 or 1.778, so the second loop picks by height alone.
        // Null results if no candidate is a preview size.
        List<Camera.Size> sizes = cameraParameters.getSupportedVideoSizes();
        List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
        final double ASPECT_TOLERANCE = 0.1;

        // A camera that reports no separate video sizes falls back to its preview sizes.
        if (sizes == null) sizes = previewSizes;

        Camera.Size optimal = null;

        double targetRatio = (double) w / h;

        int targetHeight = h;

        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff && previewSizes.contains(size)) {
                optimal = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimal == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff && previewSizes.contains(size)) {
                    optimal = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimal;
    }
//endregion

	//region Video Recording Logic
	private boolean prepareVideoRecorder() {

		// The calls follow MediaRecorder's required order: unlock and attach the camera, set
		// sources, apply the profile, set output and limits, then prepare. Each failure returns
		// false, after which startRecordVideo releases the recorder and relocks the camera.
		mediaRecorder = new MediaRecorder();

		camera.unlock();
		mediaRecorder.setCamera(camera);

		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		if (camcorderProfile != null) {
			mediaRecorder.setProfile(camcorderProfile);
		} else {
			Timber.w("Camcorder Profile is NULL, has it been initialized?");
			return false;
		}

		outputMediaVideoFile = getOutputMediaVideoFile();

        if (outputMediaVideoFile == null) {
            Timber.w("OutputMediaVideoFile is NULL!");
            return false;
        }

		mediaRecorder.setOutputFile(outputMediaVideoFile.getPath());

		mediaRecorder.setMaxDuration(maxVideoRecordingLengthSeconds * 1000);

		// The sensor orientation is used as the hint only when the current rotation offset is 0;
		// any other offset records with hint 0.
		if (orientationListener.getCurrentRotationOffset() != 0) {
			mediaRecorder.setOrientationHint(0);
		} else {
			mediaRecorder.setOrientationHint(cameraInfo.orientation);
		}

		try {
			mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Timber.w("IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			Timber.w("IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

    private File getOutputMediaVideoFile() {
        // Returns null when external storage is not mounted or the folder cannot be created;
        // prepareVideoRecorder treats null as failure.
        if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			return null;
        }

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PrireRo/Videos");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Timber.w("failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        return mediaFile;
    }

    private void releaseMediaRecorder(){
    	if (mediaRecorder != null) {
    		// clear recorder configuration
    		mediaRecorder.reset();

    		// release the recorder object
    		mediaRecorder.release();
    		// Nulling the field makes repeated calls from onPause, startRecordVideo and
    		// stopRecordAndCompressVideo harmless.
    		mediaRecorder = null;

    		// Lock camera for later use i.e taking it back from MediaRecorder
    		if (camera != null) {
    			camera.lock();
    		}
    	}
    }

    private void disposeRecordingCountdown() {
        // Stopping the ticks keeps the last-tick branch from calling stopRecordVideoAndDismiss
        // again after a manual stop.
        if(recordingCountdownDisposable != null){
            recordingCountdownDisposable.dispose();
        }
    }

    //endregion

	private SurfaceHolder.Callback cameraSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Sets the button angles to the current offset directly, without animation, when the
			// surface appears.
			captureButton.setRotation(orientationListener.getCurrentRotationOffset());
			switchCameraButton.setRotation(orientationListener.getCurrentRotationOffset());
			rejectPreviewButton.setRotation(orientationListener.getCurrentRotationOffset());
			acceptPreviewButton.setRotation(orientationListener.getCurrentRotationOffset());
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			// On each surface change it restores the reviewed photo, enters capture mode on first
			// show or when no photo is held, or restarts a preview stopped by surfaceDestroyed.
			if (holder.getSurface() == null) return;
			if (mode == Mode.PREVIEW && previewBitmap != null) {
				enterPreviewMode(new Bitmap[]{previewBitmap});
			} else if (mode != Mode.CAPTURE) {
				enterCaptureMode();
			} else if (!previewStarted) {
				startCameraPreview();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing clears previewStarted, so the next surfaceChanged in capture mode restarts
			// the preview.
			releaseCamera();
		}
	};
}
