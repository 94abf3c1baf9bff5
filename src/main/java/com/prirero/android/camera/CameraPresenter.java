/*
 * Presenter for a photo screen that either captures a picture through the device camera or takes
 * one from the gallery, runs it through PhotoProcessor, previews it and hands a save path to the
 * UI. Settings come from the nav doc's data source (camera and library maps) and its editing
 * cropping map; every screen change goes through CameraNavUi. The constructor fixes the camera and
 * cropping flags and caches the camera map. uiStarted then fills the crosshairs fields in
 * setupViews before OpenCamera's background step reads them. Both capture paths report back
 * through onPhotoProcessorSuccess or onPhotoProcessorError, which update isPhotoSelected and
 * userPhotoBitmap, and later lifecycle calls rely on that state.
 */
package com.prirero.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.camera.task.PhotoProcessor;
import com.prirero.android.camera.ui.CameraPreview;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.navdoc.CameraNavDoc;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.RenderValues;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Implements PhotoProcessorCallback so the camera path and the gallery path end in the same
 * success and error handlers.
 */
public class CameraPresenter extends NavFragmentView<CameraNavDoc, CameraNavUi> implements
        PhotoProcessor.PhotoProcessorCallback {

    /**
     * activityResult handles a result only when it carries this request code together with
     * RESULT_OK.
     */
    public static final int GET_LIBRARY_PHOTO = 9;
    /**
     * File name in the UI's picture directory, passed as the processor output file on both the
     * camera path and the gallery path.
     */
    public static final String PROFILE_PHOTO_JPG = "profile_photo.jpg";
    /**
     * Keys looked up with CameraPreview.CameraType.fromString; FRONT_CAMERA is also compared with
     * the first entry of the "allowed" list.
     */
    private static final String BACK_CAMERA = "back";
    private static final String FRONT_CAMERA = "front";

    /**
     * Set from configuration in the constructor and forced to true once the preview opens;
     * setupCrosshairsView reads it.
     */
    private boolean isCameraEnabled = false;
    /**
     * True only while a processed bitmap is on screen; uiStarted, configurationChanged and
     * activityCreated use it to choose between the preview and the camera.
     */
    private boolean isPhotoSelected = false;
    /**
     * Set as soon as a shutter capture or gallery pick arrives, before processing ends;
     * backPressed reads it.
     */
    private boolean isPhotoTaken;
    /**
     * Held here and recycled by recycleUserPhotoBitmap when the user retakes.
     */
    private Bitmap userPhotoBitmap;
    private boolean isCroppingEnabled = false;
    /**
     * Cached by canEnableTheCamera; setupCamera reads its "allowed", "flash" and "led" entries.
     */
    private Map<String, Object> cameraMap;

    /**
     * Null until the first setupCamera picks a default; switchCamera replaces it, and later
     * setupCamera calls keep the stored value.
     */
    private Integer cameraIndex = null;
    /**
     * These four stay null unless setupCrosshairsView runs with both camera and cropping enabled,
     * yet openCameraDoInBackground still converts and passes them.
     */
    private String crosshairsRatio = null;
    private Integer crosshairsMinHorizontalPadding = null;
    private Integer crosshairsMinVerticalPadding = null;
    private String crosshairsBackgroundColor = null;

    public CameraPresenter(CameraNavUi navUi, CameraNavDoc navDoc, View view) {
        super(navUi, navDoc, view);

        // Besides returning the flag, this call stores cameraMap, which setupCamera later needs.
        isCameraEnabled = canEnableTheCamera();
        isCroppingEnabled = canCropTheImage();
    }

    public void uiStarted() {
        setupViews();

        // With a photo already selected the preview bar returns and the camera stays closed.
        if (isPhotoSelected) {
            getUi().showPreviewBar(true);
        } else {
            // A true result means permission was just requested, so opening the camera waits; the
            // selection bar is still shown.
            if (!requestCameraPermissionIfNeeded()) {
                openCamera();
            }
            getUi().showSelectionBar(true);
        }

        // Theme the views
        getUi().themeViews(getNavThemeDirectives());
    }

    @VisibleForTesting
    public boolean requestCameraPermissionIfNeeded() {
        // Returns true only when a request was made, so callers skip their camera work for this
        // press.
        if (getUi().needsCameraPermission()) {
            getUi().requestCameraPermission();
            return true;
        }

        return false;
    }

    @Override
    public void setupViews() {
        // Crosshairs values are set here, before uiStarted calls openCamera, whose background step
        // reads them.
        showLibraryButtonEventually();
        setupCrosshairsView();

        getUi().setSelectCameraButtonLabel(translateWithoutOverride("toggle_camera"));
        getUi().setLibraryButtonLabel(translateWithoutOverride("choose_from_library"));
        getUi().setDoneButtonLabel(findTranslation("general.done"));


        // Without a camera, setNoCameraMode shows the library button whatever
        // showLibraryButtonEventually chose.
        if (!hasCamera()) {
            setNoCameraMode();
        }
    }

    @VisibleForTesting
    public void showLibraryButtonEventually() {
        DataSource dataSource = this.getNavDoc().getDataSource();
        // Leaves the library button as it is when the library map or its "enabled" key is absent;
        // the value is cast to Boolean.
        if (dataSource.getLibrary() != null && dataSource.getLibrary().get("enabled") != null) {
            getUi().showLibraryButton((Boolean) dataSource.getLibrary().get("enabled"));
        }
    }

    @VisibleForTesting
    public boolean canEnableTheCamera() {
        // Side effect: caches the camera map. Returns false when the map or its "enabled" key is
        // missing, so {"enabled": true} gives true and {} gives false.
        this.cameraMap = this.getNavDoc().getDataSource()
                              .getCamera();

        if (cameraMap != null) {
            if (cameraMap.get("enabled") != null) {
                return (Boolean) cameraMap.get("enabled");
            }
        }
        return false;
    }

    @VisibleForTesting
    public boolean canCropTheImage(){
        // No nav doc or no editing map gives false; otherwise the cropping "enabled" value is
        // converted with true passed as the default.
        if (this.getNavDoc() != null) {
            if (this.getNavDoc().getEditing() != null) {
                Map croppingObject =
                        CouchTyper.toMap(this.getNavDoc()
                                                           .getEditing()
                                                           .get("cropping"));

                return couchTyperToBoolean(croppingObject.get("enabled"), true);
            }
        }

        return false;
    }

    /**
     * These wrappers route CouchTyper conversions through overridable methods so tests can replace
     * them.
     */
    @VisibleForTesting
    public boolean couchTyperToBoolean(Object o, boolean defaultValue) { return CouchTyper.toBoolean(o, defaultValue); }

    @VisibleForTesting
    public String couchTyperToString(Object o) { return CouchTyper.toString(o); }

    @VisibleForTesting
    public int couchTyperToInt(Object o){ return CouchTyper.toInt(o); }

    @VisibleForTesting
    public void setupCrosshairsView() {
        // Runs only when both flags are set; otherwise the crosshairs fields keep their current
        // values.
        if (this.isCameraEnabled && this.isCroppingEnabled) {
            try {
                // Reads editing.cropping.aspect_ratio and background_color, then horizontal and
                // vertical from the nested padding map.
                crosshairsRatio = CouchTyper.toString(((Map<String, Object>) this.getNavDoc()
                                                                                         .getEditing()
                                                                                         .get("cropping"))
                                                                  .get("aspect_ratio"));

                crosshairsBackgroundColor =
                        CouchTyper.toString(((Map<String, Object>) this.getNavDoc()
                                                                               .getEditing()
                                                                               .get("cropping"))
                                                    .get("background_color"));

                crosshairsMinHorizontalPadding = CouchTyper.toInt(((Map<String, Object>) ((Map<String, Object>) this.getNavDoc()
                                                                                                    .getEditing()
                                                                                                    .get("cropping"))
                                                                           .get("padding"))
                                                                          .get("horizontal"));

                crosshairsMinVerticalPadding =  CouchTyper.toInt(((Map<String, Object>) ((Map<String, Object>) this.getNavDoc()
                                                                                                    .getEditing()
                                                                                                    .get("cropping"))
                                                                           .get("padding"))
                                                                          .get("vertical"));
            } catch (Exception e) {
                // Any exception, such as a missing padding map or a failed cast, resets all four
                // fields, so a ratio parsed before the failure is overwritten with "1x1".
                crosshairsRatio = "1x1";
                crosshairsBackgroundColor = "#99000000";
                crosshairsMinHorizontalPadding = 0;
                crosshairsMinVerticalPadding = 0;

                Timber.w("Impossible to parse editing: " + e);
            }
        }
    }

    private CameraNavUi getUi() {
        // Every UI call in this presenter goes through this typed accessor.
        return getNavFragment();
    }

    @Deprecated
    @Override
    protected CameraNavUi getNavFragment() {
        return super.getNavFragment();
    }

    @Deprecated
    @Override
    protected CoreFragment getFragment() {
        return super.getFragment();
    }


    //
    // Theme
    //
    @Override
    public void reThemeViews() {
        // Lets the parent re-theme first, then applies this screen's theming.
        super.reThemeViews();
        this.themeViews();
    }

    //
    // Exposed Tasks
    //

    public void openCamera() {
        // Each call builds a new OpenCamera task; its hooks delegate to the openCamera* methods at
        // the end of this class.
        new OpenCamera().executeSerial();
    }

    @VisibleForTesting
    public void showPhoto(Bitmap bitmap) {
        // Shows the bitmap, then stops and hides the live preview before showing the preview bar.
        getUi().showUserPhoto(bitmap);
        getUi().stopCameraPreview();
        getUi().hideCameraPreview();
        getUi().showPreviewBar(true);
    }

    @VisibleForTesting
    public void switchCamera() {
        // Stores the index the UI switched to, so the setupCamera run in the following openCamera
        // keeps it.
        cameraIndex = getUi().switchCameraPreview();
    }

    @VisibleForTesting
    public void setupCamera() {
        // When the data source default is "library", the preview, shutter and camera choice are
        // skipped.
        if (canUseTheCamera()) {
            getUi().showCameraPreview();
            getUi().showShutterButton(true);

            ArrayList<String> allowed = (ArrayList<String>) this.cameraMap.get("allowed");

            // Example: allowed ["front","back"] on a device reporting two cameras shows the
            // selector; a one-camera device or a one-entry list hides it.
            if (allowed.size() > 1 && getNumberOfAvailableCameras() > 1) {
                getUi().showCameraSelection(true);
            }

            if (cameraIndex == null) {
                // Only the first allowed entry decides: "front" selects the front camera, any
                // other value selects the back one.
                if (allowed.get(0).equals(FRONT_CAMERA)) {
                    getUi().selectFrontCamera(allowed, CameraPreview.CameraType
                            .fromString(FRONT_CAMERA).label);
                    cameraIndex = getFrontCameraIndex();
                }
                else {
                    getUi().selectBackCamera(allowed, CameraPreview.CameraType
                            .fromString(BACK_CAMERA).label);
                    cameraIndex = getBackCameraIndex();
                }
            }

            // Applied on every setup, whether the index was just chosen or kept from before.
            getUi().setCameraPreviewIndex(cameraIndex);
        }

        // These two lines run even when canUseTheCamera is false, so they are skipped when
        // cameraMap is null.
        if (this.cameraMap != null) {
            // The "flash" and "led" values are cast to String and passed as they stand.
            getUi().setCameraPreviewFlashMode((String) this.cameraMap.get("flash"));
            getUi().setCameraPreviewTorchMode((String) this.cameraMap.get("led"));
        }
    }

    @VisibleForTesting
    public int getNumberOfAvailableCameras() { return Camera.getNumberOfCameras(); }

    @VisibleForTesting
    public int getFrontCameraIndex() { return CameraPreview.CameraType.fromString(FRONT_CAMERA).index; }

    @VisibleForTesting
    public int getBackCameraIndex() { return CameraPreview.CameraType.fromString(BACK_CAMERA).index; }

    @VisibleForTesting
    public boolean canUseTheCamera() {
        // Compares the data source default with "library"; any other value allows the camera.
        return !this.getNavDoc().getDataSource().getDefault().equals(
                "library"
        );
    }

    //
    // Exposed callbacks
    //


    public void libraryButtonClicked(){
        // The picked image comes back through activityResult.
        getUi().requestImageFromGallery();
    }

    public void selectCameraButtonClicked() {
        // The select button is disabled before switching, and the camera is reopened with the new
        // index.
        if (!requestCameraPermissionIfNeeded()) {
            getUi().enableSelectCameraButton(false);
            switchCamera();
            openCamera();
        }
    }

    public void doneButtonClicked() { savePhoto(); }

    public void retakeButtonClicked() {
        // Clears the taken flag and hides the photo, then frees the old bitmap before reopening
        // the camera.
        getUi().enableRetakePictureButton(false);

        isPhotoTaken = false;
        getUi().hidePhoto();


        if (!hasCamera()) setNoCameraMode();

        // Resetting this lets configurationChanged reopen the camera again.
        isPhotoSelected = false;
        recycleUserPhotoBitmap();

        openCamera();
    }

    public void shutterButtonClicked() {
        if (!requestCameraPermissionIfNeeded()) {
            // The progress bar shown here is hidden in pictureTaken, which receives the captured
            // bytes.
            getUi().showProgressBar();
            getUi().takeCameraPreviewPicture();
        }
    }

    @VisibleForTesting
    public void recycleUserPhotoBitmap() {
        if (userPhotoBitmap != null) {
            // Recycling frees the pixel memory; nulling the field makes a second call do nothing.
            userPhotoBitmap.recycle();
            userPhotoBitmap = null;
        }
    }

    @VisibleForTesting
    public boolean hasCamera() {
        // Uses the application context rather than the fragment's.
        return DeviceHelper.hasCamera(PrireRoApplication.getInstance().getApplicationContext());
    }

    @VisibleForTesting
    public void setNoCameraMode() {
        getUi().showNoCameraLayout();
        getUi().hideSelectionBar();
        getUi().showLibraryButton(true);
    }

    @VisibleForTesting
    public void savePhoto() {
        try {
            // The catch covers only exceptions thrown while starting the task; it restores the
            // buttons and preview bar and shows the "general.error" translation.
            getUi().enableSelectionButtons(false);
            executeSavePhotoTask();
        } catch (Exception e) {
            logWarning(e);
            getUi().displayToast(getTrHelper().find("general.error"));
            getUi().enableSelectionButtons(true);
            getUi().showPreviewBar(true);
        }
    }

    @VisibleForTesting
    public void logWarning(Exception e) {
        Timber.w(e);
    }

    @VisibleForTesting
    public void executeSavePhotoTask() throws Exception {
        // Runs savePhotoTask in the task's background step; no success or error hook is
        // overridden.
        new SimpleTask() {
            @Override
            protected void doInBackground() {
                savePhotoTask();
            }
        }.execute();
    }

    @VisibleForTesting
    public void savePhotoTask() {
        // Builds the render values from the picture directory, then passes them to the UI.
        RenderValues savedPhotoRenderValues = generateSavePhotoRenderValues(getUi().getPictureDir());
        getUi().photoSaved(savedPhotoRenderValues);
    }

    @VisibleForTesting
    public RenderValues generateSavePhotoRenderValues(File pictureDir) {
        HashMap<String, Object> values = new HashMap<>();
        // Only a File object is built; this method writes no bytes. Example: pictureDir /p gives
        // {"photo_filepath": /p/savedphoto.jpg}.
        File file = new File(pictureDir, "savedphoto.jpg");
        values.put("photo_filepath", file);
        return new RenderValues(values);
    }

    @Override
    public NavFragmentViewHolder getViewHolder() {
        return null;
    }

    //
    //  Fragment Lifecycle
    //

    public void configurationChanged() {
        // After a configuration change the camera reopens unless a selected photo is on screen.
        if (!isPhotoSelected) {
            openCamera();
        }
    }

    public void activityCreated() {
        // Re-shows the stored bitmap when the activity is recreated with a photo selected.
        if (isPhotoSelected) {
            showPhoto(userPhotoBitmap);
        }
    }

    public boolean backPressed() {
        // Returns true after showing the warning dialog only when the nav doc asks for a cancel
        // warning and a photo was taken; otherwise returns false.
        if (getNavDoc().isShowsCancelWarning() && isPhotoTaken) {
            getUi().showWarningPhotoDialog();
            return true;
        }

        return false;
    }

    //
    //  Callbacks for Camera
    //

    public void pictureTaken(Context context, byte[] data) {
        // Sets isPhotoTaken before processing starts, so the back warning already applies during
        // processing.
        getUi().hideProgressBar();
        isPhotoTaken = true;
        initPhotoProcessor(context, data, getProfilePhotoFile());
    }

    @VisibleForTesting
    public File getProfilePhotoFile() {
        return new File(getUi().getPictureDir(), PROFILE_PHOTO_JPG);
    }

    @VisibleForTesting
    public void initPhotoProcessor(Context context, byte[] takenPictureData, File outputFile){
        // Split into create and execute steps so tests can substitute either one.
        executePhotoProcessor(
                createPhotoProcessor(
                        context, this, takenPictureData, outputFile
                )
        );
    }


    @VisibleForTesting
    public PhotoProcessor createPhotoProcessor(Context context, @NonNull PhotoProcessor.PhotoProcessorCallback photoProcessorCallback, byte[] takenPictureData, File outputFile) {
        // The camera path passes a null Uri and the raw bytes; geometry comes from the preview,
        // the crosshairs and the view, height before width.
        return new PhotoProcessor(
                context,
                outputFile,
                null,
                photoProcessorCallback,
                takenPictureData,
                this.isCroppingEnabled,
                getUi().getCameraPreviewRotationAngle(),
                getUi().isFrontFacingCamera(),
                getUi().getCameraPreviewMeasuredWidth(),
                getUi().getCameraPreviewMeasuredHeight(),
                getUi().getPaxCrossHairsViewCroppingCoordinates(),
                getUi().getView().getHeight(),
                getUi().getView().getWidth()
        );
    }

    @VisibleForTesting
    public void executePhotoProcessor(PhotoProcessor photoProcessor){
        photoProcessor.execute();
    }

    //
    // Callback for Image Library
    //

    public void activityResult(@Nullable PrireRoActivity activity, int requestCode, int resultCode, Intent data) {

        // Re-enabled for every result, including cancels and other request codes.
        getUi().enableLibraryButton(true);

        if (requestCode == GET_LIBRARY_PHOTO && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();

            // The camera preview is released because the gallery image replaces it.
            getUi().photoTaken();
            getUi().releaseCameraPreview();

            getUi().showPreviewBar(true);
            getUi().showProgressBar();
            // Buttons stay disabled until a processor callback enables them again.
            getUi().enablePreviewButtons(false);
            getUi().enableSelectionButtons(false);

            isPhotoTaken = true;

            File photoFile = new File(getUi().getPictureDir(), PROFILE_PHOTO_JPG);
            // Unlike the camera path, this passes the image Uri with null bytes; the activity may
            // be null.
            PhotoProcessor requestScaleTask = new PhotoProcessor(
                    activity,
                    photoFile,
                    selectedImageUri,
                    this,
                    null,
                    isCroppingEnabled,
                    getUi().getCameraPreviewRotationAngle(),
                    getUi().isFrontFacingCamera(),
                    getUi().getCameraPreviewMeasuredWidth(),
                    getUi().getCameraPreviewMeasuredHeight(),
                    getUi().getPaxCrossHairsViewCroppingCoordinates(),
                    getUi().getView().getHeight(),
                    getUi().getView().getWidth()
            );

            requestScaleTask.execute();
        }

    }

    //
    //  PhotoProcessorCallback
    //

    @Override
    public void onPhotoProcessorSuccess(@NonNull Bitmap userPhotoBitmap) {
        // Restores the progress bar and buttons before setPreviewPhoto decides what is shown.
        getUi().hideProgressBar();
        getUi().enablePreviewButtons(true);
        getUi().enableSelectionButtons(true);
        setPreviewPhoto(userPhotoBitmap);
    }

    @VisibleForTesting
    public void setPreviewPhoto(Bitmap userPhotoBitmap) {
        // A non-null bitmap becomes the selected photo; null logs, shows error dialog 1240 with
        // the take_photo_failed key, clears the selection and shows the selection bar again.
        if (userPhotoBitmap != null) {
            this.userPhotoBitmap = userPhotoBitmap;
            isPhotoSelected = true;
            showPhoto(this.userPhotoBitmap);
        } else {
            Timber.e("Failed to save temporary bitmap -- Async task failed");

            getUi().showErrorDialog(
                    1240,
                    "camera_nav.take_photo_failed"
            );

            this.userPhotoBitmap = null;
            isPhotoSelected = false;
            getUi().showSelectionBar(true);
        }
    }

    @Override
    public void onPhotoProcessorError(Throwable t) {
        // Errors go through the same null branch of setPreviewPhoto as a missing bitmap.
        getUi().hideProgressBar();
        getUi().enablePreviewButtons(true);
        getUi().enableSelectionButtons(true);
        setPreviewPhoto(null);
    }



    //
    // Helpers
    //

    @VisibleForTesting
    public String findTranslation(String key) { return trHelper.find(key); }

    /**
     * These accessors let tests set or read state otherwise managed by the constructor and
     * callbacks; setCameraMap replaces the map cached by canEnableTheCamera.
     */
    @VisibleForTesting
    public void setCameraMap(Map<String, Object> persistedMap){ this.cameraMap = persistedMap; }

    @VisibleForTesting
    public void setIsPhotoSelected(boolean photoSelected){ this.isPhotoSelected = photoSelected; }

    @VisibleForTesting
    public boolean getIsPhotoSelected(){ return this.isPhotoSelected; }

    @VisibleForTesting
    public void setIsPhotoTaken(boolean photoTaken){this.isPhotoTaken = photoTaken;}

    @VisibleForTesting
    public boolean getIsPhotoTaken(){ return this.isPhotoTaken; }

    @VisibleForTesting
    public void setUserPhotoBitmap(@NonNull Bitmap bitmap){ this.userPhotoBitmap = bitmap; }

    @VisibleForTesting
    public boolean getIsCameraEnabled(){ return this.isCameraEnabled; }

    @VisibleForTesting
    public void setCrosshairsRatio(String ratio){this.crosshairsRatio = ratio;}

    @VisibleForTesting
    public void setCrosshairsMinHorizontalPadding(int padding){this.crosshairsMinHorizontalPadding = padding;}

    @VisibleForTesting
    public void setCrosshairsMinVerticalPadding(int padding){this.crosshairsMinVerticalPadding = padding;}

    @VisibleForTesting
    public void setCrosshairsBackgroundColor(String color){this.crosshairsBackgroundColor = color; }

    /**
     * Each hook delegates to a public method so tests can run the steps without the task.
     */
    private class OpenCamera extends SimpleTask {

        @Override
        protected void onPreExecute() {
            openCameraOnPreExecute();
        }

        @Override
        protected void doInBackground() {
            openCameraDoInBackground();
        }

        @Override
        protected void onSuccess() {
            openCameraOnSuccess();
        }

        @Override
        protected void onError(Throwable throwable) {
            // The parent's error handling runs first, then the UI is restored.
            super.onError(throwable);
            openCameraOnError();
        }
    }

    @VisibleForTesting
    public void openCameraOnPreExecute() {
        // The old preview is released before a new one is created, setupCamera configures that new
        // preview, and the listener is registered last.
        getUi().enableSelectionButtons(false);
        getUi().enablePreviewButtons(false);
        getUi().releaseCameraPreview();
        getUi().showProgressBar();
        getUi().createCameraPreview();
        this.setupCamera();
        getUi().registerCameraPreviewListener();
    }

    @VisibleForTesting
    public void openCameraDoInBackground() {
        // The flag is set only after the preview opens; the crosshairs fields, possibly still
        // null, are passed through the converter wrappers.
        getUi().openCameraPreview();
        isCameraEnabled = true;
        getUi().setPaxCrossHairsSize(
                this.couchTyperToString(crosshairsRatio),
                this.couchTyperToInt(crosshairsMinHorizontalPadding),
                this.couchTyperToInt(crosshairsMinVerticalPadding),
                this.couchTyperToString(crosshairsBackgroundColor)
        );
    }

    @VisibleForTesting
    public void openCameraOnSuccess() {
        // The preview is added and then hidden, so showCameraPreviewAnimation brings it on screen.
        getUi().addCameraPreview();
        getUi().hideCameraPreview();

        getUi().hideProgressBar();
        getUi().showCameraPreviewAnimation();
        getUi().enableSelectionButtons(true);
        getUi().enablePreviewButtons(true);

    }

    @VisibleForTesting
    public void openCameraOnError() {
        // Restores controls without showing a preview, leaving the screen ready for another try.
        getUi().hideProgressBar();
        getUi().enableSelectionButtons(true);
        getUi().enablePreviewButtons(true);
    }

}
