/*
 * Fragment for the camera screen: it inflates the camera layout, caches its views and hands each
 * button click and lifecycle callback to a CameraPresenter, which is built in onCreateView and
 * holds the screen's logic. The presenter drives the screen back through the public show, hide,
 * enable and label methods and through the wrappers around the CameraPreview view. That preview is
 * not part of the layout: createCameraPreview builds it, addCameraPreview sizes it and inserts it
 * into the container, and onStop releases it on the serial executor. Camera and storage
 * permissions go through PermissionHelper. A capture raises a PhotoTaken event from the shutter
 * callback, and photoSaved raises PhotoEdited.
 */
package com.prirero.android.camera;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.jakewharton.rxbinding2.view.RxView;
import com.prirero.android.R;
import com.prirero.android.camera.ui.CameraPreview;
import com.prirero.android.camera.ui.PaxCrosshairsView;
import com.prirero.android.concurrent.ThreadManager;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.navdoc.CameraNavDoc;
import com.prirero.android.utils.PermissionHelper;
import com.prirero.android.utils.RenderValues;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * The cameraPresenter field is assigned only in onCreateView, so the click listeners and the
 * lifecycle overrides that forward to it depend on that method having run with a non-null
 * container.
 */
public class CameraNavUi extends NavFragment<CameraNavDoc, CameraPresenter> {

    /**
     * The camera calls this at the moment of the shutter, so the PhotoTaken event fires before the
     * image bytes reach PhotoCallback.
     */
    protected Camera.ShutterCallback shutterCallback = this::photoTaken;
    private Button libraryButton;
    private Button selectCameraButton;
    private ImageButton retakeButton;
    private ImageButton shutterButton;
    private ProgressBar progressBar;
    private Button doneButton;
    private LinearLayout bottomBar;
    private RelativeLayout container;
    /**
     * Null until createCameraPreview runs. Only releaseCameraPreview checks for null; every other
     * wrapper below expects the preview to exist.
     */
    private CameraPreview cameraPreview;
    private ViewGroup cameraContainer;
    private LinearLayout noCameraLayout;
    private PaxCrosshairsView paxCrosshairsView;

    private ImageView userPhotoImageView;
    private View selectionBar;
    private View previewBar;

    protected CameraPresenter cameraPresenter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so the method returns no view
        // and does not build the presenter.
        if (container == null) return null;

        /* Initialise the main view of the page to be shown to the user */
        View view = inflateFragmentView(inflater, container, R.layout.fragment_camera_nav);
        // Views are looked up first so that initListeners can attach to them. The listener lambdas
        // read cameraPresenter only when a click happens, so assigning it on the next line is
        // early enough.
        initUi(view);
        initListeners();
        // The presenter gets the inflated view, and the fragment returns whatever view the
        // presenter exposes.
        cameraPresenter = new CameraPresenter(this, getNavDoc(), view);
        return cameraPresenter.getView();
    }

    private void initUi(View view) {
        this.paxCrosshairsView = view.findViewById(R.id.camera_crosshairs);
        this.container = view.findViewById(R.id.container_camera_nav);
        this.cameraContainer = view.findViewById(R.id.camera_container);
        this.bottomBar = view.findViewById(R.id.bottom_bar);
        this.doneButton = view.findViewById(R.id.done_button);
        this.libraryButton = view.findViewById(R.id.library_button);
        this.retakeButton = view.findViewById(R.id.retake_button);
        this.previewBar = view.findViewById(R.id.preview_bar);
        this.selectCameraButton = view.findViewById(R.id.select_camera_button);
        this.selectionBar = view.findViewById(R.id.selection_bar);
        this.shutterButton = view.findViewById(R.id.shutter_button);
        this.userPhotoImageView = view.findViewById(R.id.tmp_photo);
        this.noCameraLayout = view.findViewById(R.id.no_camera_layout);
        this.progressBar = view.findViewById(R.id.loading_progressBar);

    }

    private void initListeners() {
        libraryButton.setOnClickListener(view -> cameraPresenter.libraryButtonClicked());
        selectCameraButton.setOnClickListener(view -> cameraPresenter.selectCameraButtonClicked());
        doneButton.setOnClickListener(view -> cameraPresenter.doneButtonClicked());
        retakeButton.setOnClickListener(view -> cameraPresenter.retakeButtonClicked());
        // Debounce emits a click only after 500 ms with no further taps, so a burst of taps gives
        // one shutterButtonClicked, about 500 ms after the last tap. Debounce delivers on an
        // RxJava background scheduler, so observeOn moves the call back to the main thread.
        RxView.clicks(shutterButton)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aVoid -> {
                    cameraPresenter.shutterButtonClicked();

                });
    }

    public void takeCameraPreviewPicture(){
        // PhotoCallback goes in the last callback slot and receives the captured bytes; the two
        // nulls leave the middle slots without callbacks.
        this.cameraPreview.takePicture(shutterCallback, null, null, new PhotoCallback());
    }


    /**
     * Kept as an inner class so it can reach cameraPresenter and the activity. It passes the bytes
     * on without processing them.
     */
    class PhotoCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            cameraPresenter.pictureTaken(getPrireRoActivity(), data);
        }
    }

    public void requestImageFromGallery() {
        // Both storage permissions are requested together; the gallery picker opens only once they
        // are granted.
        PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
            @Override
            public void onGranted() {
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType("image/*");
                // The result of this pick comes back through onActivityResult with request code
                // GET_LIBRARY_PHOTO.
                startActivityForResult(pickIntent, CameraPresenter.GET_LIBRARY_PHOTO);
            }

            @Override
            public void onDeclined(HashMap<Boolean, List<String>> permissionResults) {
                // The settings dialog appears only when the list stored under the false key is
                // empty; in every other case a decline does nothing.
                if (permissionResults.get(false).isEmpty()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getPrireRoActivity());
                    alertDialog.setTitle("Grant permissions");
                    alertDialog.setPositiveButton("Settings", (dialog, which) -> {
                        PermissionHelper.openAppSettings();
                    });
                    // A null listener means Cancel just closes the dialog.
                    alertDialog.setNegativeButton("Cancel", null);
                    alertDialog.setMessage("You have to grant access to the storage in order to select a photo");
                    alertDialog.show();
                }
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super, so the presenter starts once the host activity has been created.
        cameraPresenter.activityCreated();
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded, including gallery picks with GET_LIBRARY_PHOTO; super is not
        // called.
        cameraPresenter.activityResult(getPrireRoActivity(), requestCode, resultCode, data);
    }

    @Override
    protected void onReloadTriggered() {
        // A reload rebuilds the screen's views through the presenter instead of recreating the
        // fragment.
        cameraPresenter.setupViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cameraPresenter.configurationChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        cameraPresenter.uiStarted();
    }

    /**
     * When the CAMERA permission is granted, the presenter opens the camera; when it is declined,
     * a short translated toast is shown and the camera stays closed.
     */
    public void requestCameraPermission() {
        PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
            @Override
            public void onGranted() {
                cameraPresenter.openCamera();
            }

            @Override
            public void onDeclined(HashMap<Boolean, List<String>> permissionResults) {
                Toast.makeText(getActivity(), mTrHelper.find("camera_nav.no_access"), Toast.LENGTH_SHORT).show();

            }
        }, Manifest.permission.CAMERA);
    }

    @Override
    public void onStop() {
        // Stopping and releasing the preview is queued on the serial executor, so it runs in order
        // with other tasks on that executor and super.onStop proceeds without waiting for it.
        ThreadManager.getSerialExecutor().execute(this::releaseCameraPreview);
        super.onStop();
    }

    @Override
    public boolean onBackPressed() {
        // The presenter returns true when it has handled the back press itself, for example inside
        // its own flow; only otherwise does the default navigation run.
        if (!cameraPresenter.backPressed()) {
            return super.onBackPressed();
        }
        return true;
    }

    public void showWarningPhotoDialog() {
        FragmentManager fm = getFragmentManager();
        // getFragmentManager returns null while the fragment is not attached; in that case no
        // warning dialog is shown.
        if (fm != null) {
            WarningPhoto warningPhotoDialogFragment = new WarningPhoto();
            warningPhotoDialogFragment.show(fm, "warning_photo_dialog");
        }
    }

    /**
     * Static nested class, so the framework can rebuild the dialog without an outer fragment.
     * Cancel only dismisses it, while OK pops the top entry of its fragment manager's back stack.
     */
    public static class WarningPhoto extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(mTrHelper.find("camera_nav.warning_alert_title"));
            alertDialog.setMessage(mTrHelper.find("camera_nav.warning_alert_message"));
            alertDialog.setNegativeButton(mTrHelper.find("general.cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDialog().dismiss();
                }
            });
            alertDialog.setPositiveButton(mTrHelper.find("general.ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getFragmentManager().popBackStack();
                }
            });
            return alertDialog.create();
        }
    }

    public void showErrorDialog(int resultType, String message) {
        ErrorUiNotifier.showDialog(resultType, message);
    }

    protected void photoTaken() {
        // The shutter event carries an empty RenderValues; the image data arrives later through
        // PhotoCallback.
        RenderValues renderValues = new RenderValues();
        executeEvents(NavEvent.NavEventType.PhotoTaken, renderValues);
    }


    public void photoSaved(RenderValues imageSetValues) {
        // Values supplied by the presenter after saving are passed on unchanged with the
        // PhotoEdited event.
        executeEvents(NavEvent.NavEventType.PhotoEdited, imageSetValues);
    }

    public void enableSelectionButtons(boolean enabled) {
        this.shutterButton.setEnabled(enabled);
        this.libraryButton.setEnabled(enabled);
        // The select-camera button belongs to both this group and the preview group in
        // enablePreviewButtons, so whichever method is called last decides its state.
        this.enableSelectCameraButton(enabled);
    }

    public void enablePreviewButtons(boolean enabled) {
        this.retakeButton.setEnabled(enabled);
        this.doneButton.setEnabled(enabled);
        this.selectCameraButton.setEnabled(enabled);
    }

    public void hidePhoto() {
        this.userPhotoImageView.setImageBitmap(null);
        this.userPhotoImageView.setVisibility(View.GONE);
        // Clearing the bitmap and then switching bars returns the screen to capture mode.
        this.showSelectionBar(true);
    }

    public void showSelectionBar(boolean show) {
        // The two bars are kept mutually exclusive: true shows selection and hides preview, false
        // does the reverse.
        selectionBar.setVisibility(show ? View.VISIBLE : View.GONE);
        previewBar.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public void hideSelectionBar() {
        // Unlike showSelectionBar(false), this leaves the preview bar as it is, so both bars can
        // end up hidden.
        selectionBar.setVisibility(View.GONE);
    }

    public void showPreviewBar(boolean show) {
        // Defined as the inverse of showSelectionBar, so showPreviewBar(true) is the same as
        // showSelectionBar(false).
        showSelectionBar(!show);
    }

    public void showShutterButton(boolean show) {
        shutterButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showLibraryButton(boolean show) {
        this.libraryButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showCameraSelection(boolean show) {
        selectCameraButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showUserPhoto(Bitmap bitmap) {
        userPhotoImageView.setImageBitmap(null);
        userPhotoImageView.setImageBitmap(bitmap);
        userPhotoImageView.setVisibility(View.VISIBLE);
    }

    public void hideUserPhoto() {
        userPhotoImageView.setVisibility(View.GONE);
    }

    public void enableSelectCameraButton(boolean enabled) {
        selectCameraButton.setEnabled(enabled);
    }

    public void enableLibraryButton(boolean enabled) {
        libraryButton.setEnabled(enabled);
    }

    public void enableRetakePictureButton(boolean enabled) {
        retakeButton.setEnabled(enabled);
    }

    public void setSelectCameraButtonLabel(String label) {
        selectCameraButton.setText(label);
    }

    public void setLibraryButtonLabel(String label) {
        libraryButton.setText(label);
    }

    public void setDoneButtonLabel(String label) {
        doneButton.setText(label);
    }

    public void themeViews(JsonNode themeParams) {
        // The bottom bar gets the tool_bar style. The three text buttons and the two image buttons
        // all share the bar_button style, through the matching Themer call for each widget type.
        Themer.themeBackgroundView("tool_bar", bottomBar, themeParams);
        Themer.themeButton("bar_button", selectCameraButton, themeParams);
        Themer.themeButton("bar_button", libraryButton, themeParams);
        Themer.themeButton("bar_button", doneButton, themeParams);

        Themer.themeImageButton("bar_button", retakeButton, themeParams);
        Themer.themeImageButton("bar_button", shutterButton, themeParams);
    }

    public void showCameraPreview() {
        cameraPreview.setVisibility(View.VISIBLE);
    }

    public void hideCameraPreview() {
        // INVISIBLE rather than GONE keeps the preview in the layout, so its measured size stays
        // available while it is hidden.
        cameraPreview.setVisibility(View.INVISIBLE);
    }

    public void stopCameraPreview() {
        // Same steps as releaseCameraPreview but without its null check.
        cameraPreview.stopPreview();
        cameraPreview.release();
    }

    public int switchCameraPreview() {
        // Switches to the next camera and returns the index now in use, so the presenter can store
        // it.
        cameraPreview.switchCamera();
        return cameraPreview.getCameraIndex();
    }

    public int getCameraPreviewRotationAngle() {
        return cameraPreview.getRotationAngle();
    }

    public boolean isFrontFacingCamera() {
        return cameraPreview.isFrontFacing();
    }

    public int getCameraPreviewMeasuredWidth() {
        return cameraPreview.getMeasuredWidth();
    }

    public int getCameraPreviewMeasuredHeight() {
        return cameraPreview.getMeasuredHeight();
    }

    public void setCameraPreviewFlashMode(String flashMode) {
        cameraPreview.setFlashMode(flashMode);
    }

    public void setCameraPreviewTorchMode(String torchMode) {
        cameraPreview.setTorchMode(torchMode);
    }

    public void selectFrontCamera(@Nullable ArrayList<String> availableIds, String cameraIdsString) {
        // A null list leaves the current camera unchanged. The front and back variants make the
        // same call; cameraIdsString alone decides which camera is picked.
        if (availableIds != null) {
            cameraPreview.selectCamera(availableIds, cameraIdsString);
        }
    }

    public void selectBackCamera(@Nullable ArrayList<String> availableIds, String cameraIdsString) {
        if (availableIds != null) {
            cameraPreview.selectCamera(availableIds, cameraIdsString);
        }

    }

    public void setCameraPreviewIndex(int cameraIndex) {
        cameraPreview.setCameraIndex(cameraIndex);
    }

    public void registerCameraPreviewListener() {
        // Camera errors may arrive off the UI thread; both goToPreviousScreen and displayToast
        // post their work to the UI thread.
        cameraPreview.registerCameraPreviewListener(new CameraPreview.CameraPreviewListener() {
            @Override
            public void onCameraError(int error, Camera camera) {
                goToPreviousScreen();
                displayToast("Can't start the camera, please retry");

            }
        });
    }

    public void createCameraPreview() {
        // Detaches the previous preview before replacing it. The new preview is not added here;
        // addCameraPreview later inserts it with its final size.
        cameraContainer.removeView(cameraPreview);
        this.cameraPreview = new CameraPreview(getActivity(), null);
        cameraPreview.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void openCameraPreview() {
        try {
            // Any failure while opening sends the user back and shows a retry toast, instead of
            // leaving an empty preview on screen.
            cameraPreview.open();
        } catch (Exception e) {
            goToPreviousScreen();
            displayToast("Can't start the camera, please retry");
        }

    }

    /* Leaves the camera screen by triggering a back press on the UI thread */
    private void goToPreviousScreen(){
        // When the fragment is detached there is no activity, so the call does nothing.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> getPrireRoActivity().onBackPressed());

        }
    }

    public void releaseCameraPreview() {
        // Null-safe, so it can run from onStop even if a preview was never created.
        if (cameraPreview != null) {
            cameraPreview.stopPreview();
            cameraPreview.release();
        }
    }

    public void addCameraPreview() {
        // The size comes from the container's measured dimensions, so the container must already
        // have been laid out. The preview is given that fixed size and centered in the container.
        Camera.Size size = cameraPreview.getBestHolderSize(cameraContainer.getMeasuredWidth(), cameraContainer.getMeasuredHeight());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.width, size.height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cameraPreview.setLayoutParams(params);

        // Removing first prevents the IllegalStateException thrown when a view that already has a
        // parent is added again; removing a view that is not a child is a no-op.
        if (cameraContainer.getChildCount() > 0)
            cameraContainer.removeView(cameraPreview);

        // Index 0 puts the preview underneath the container's other children, so overlays such as
        // the crosshairs draw on top of it.
        cameraContainer.addView(cameraPreview, 0);
    }

    public void setPaxCrossHairsSize(String crossHairsType, Integer width, Integer height, String subtitle) {
        // Uses the same best-size calculation as addCameraPreview, so the crosshairs line up with
        // the preview's actual area. The CouchTyper calls convert the raw arguments before they
        // are passed on.
        Camera.Size size = cameraPreview.getBestHolderSize(cameraContainer.getMeasuredWidth(), cameraContainer.getMeasuredHeight());
        paxCrosshairsView.setCrosshairsSize(CouchTyper.toString(crossHairsType), CouchTyper.toInt(width), CouchTyper.toInt(height), CouchTyper.toString(subtitle), size.width, size.height);
    }

    public void showPaxCrossHairsView() {
        paxCrosshairsView.setVisibility(View.VISIBLE);
    }

    public void hidePaxCrossHairsView() {
        paxCrosshairsView.setVisibility(View.INVISIBLE);
    }

    public Rect getPaxCrossHairsViewCroppingCoordinates() {
        // The crop rectangle comes from the crosshairs view, so its coordinates depend on the size
        // last set through setPaxCrossHairsSize.
        return paxCrosshairsView.getCroppingCoordinates();
    }

    public void showNoCameraLayout(){
        noCameraLayout.setVisibility(View.VISIBLE);
    }

    public File getPictureDir() {
        // App-specific external pictures directory. The platform returns null here when shared
        // storage is unavailable.
        return getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    public void showCameraPreviewAnimation() {
        // Posting waits until after the next layout pass, so the preview reports a non-zero width
        // and height when the animation is built.
        cameraContainer.post(new Runnable() {
            @Override
            public void run() {
                showPreviewAnimation(cameraPreview);
            }
        });

    }

    private void showPreviewAnimation(final View view) {
        if (view == null) return;
        try {
            // get the center for the clipping circle
            int cx = view.getWidth() / 2;
            int cy = view.getHeight() / 2;

            // get the final radius for the clipping circle
            int endRadius = Math.max(view.getWidth(), view.getHeight());

            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The view is made visible only as the reveal starts, so it grows from the
                    // center instead of flashing in at full size.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The crosshairs appear only after the reveal finishes; if the animation fails
                    // to start, this path never shows them.
                    showPaxCrossHairsView();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            };

            // createCircularReveal throws IllegalStateException when the view is detached; the
            // catch below logs that and skips the animation.
            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, endRadius);

            // make the view visible and start the animation
            anim.setDuration(400);

            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(listener);
            anim.start();
        } catch (IllegalStateException e) {
            Timber.e(e, "Unable to start animation");
        }
    }

    public boolean needsCameraPermission() {
        // True only when DeviceHelper.isMarshmallow() holds and the app does not yet hold CAMERA;
        // otherwise the camera can open without asking.
        return DeviceHelper.isMarshmallow() && !AppHelper.INSTANCE.hasPermission(Manifest.permission.CAMERA);
    }

    public void displayToast(String message) {
        if(getActivity() != null) {
            // Uses the application context and runs on the UI thread, so callers on camera or
            // background threads can show a toast.
            getActivity().runOnUiThread(() -> Toast.makeText(mApp.getApplicationContext(), message, Toast.LENGTH_LONG).show());
        }
    }

    public void showProgressBar() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        // GONE rather than INVISIBLE, so the hidden progress bar takes no layout space.
        this.progressBar.setVisibility(View.GONE);
    }
}
