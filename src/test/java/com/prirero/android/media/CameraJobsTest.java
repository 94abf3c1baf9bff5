/*
 * Tests two camera screens of the sample event in Robolectric. In the first, a photo is picked
 * from the library through a faked activity result, and Done is expected to save it as a file no
 * larger than 120 pixels a side. In the second, the VR nav opened by URL is expected to load the
 * sample's welcome page and put a CameraPreview in its camera container. Both tests add a back
 * camera before MediaApp.start, because Robolectric's camera shadows report no camera otherwise.
 */
package com.prirero.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.camera.CameraNavUi;
import com.prirero.android.fragments.VrNavFragment;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

/** camera_nav (the sample's: a profile photo picked from the library and saved by savephoto) and vr_nav (the web view over the camera preview). */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    @Test
    public void pickedPhotoIsSavedAsTheProfilePhoto() throws Exception {
        addBackCamera();
        PrireRoActivity activity = MediaApp.start();
        NavApp.tapMenu(activity, "Camera");
        CameraNavUi camera = (CameraNavUi) NavApp.awaitTop(activity, "nav_camera");

        // A 400x300 JPEG in the cache directory serves as the library's pick, large enough that
        // saving must scale it down.
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        camera.getView().findViewById(R.id.library_button).performClick();
        NavApp.idle();
        ShadowActivity shadow = shadowOf(activity);
        // The library button starts an activity for a result; the test waits until the shadow has
        // recorded that request.
        ShadowActivity.IntentForResult pick = NavApp.await("library opened", shadow::getNextStartedActivityForResult);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick request is answered with RESULT_OK and the file's URI, as a picker would return
        // it.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        NavApp.await("photo shown", () -> camera.getView().findViewById(R.id.tmp_photo).getVisibility() == View.VISIBLE
                && camera.getView().findViewById(R.id.done_button).isEnabled());
        assertTrue("Done reads on its button", NavApp.readable(camera.getView().findViewById(R.id.done_button)));

        // Done: the sample's photo_edited event saves the photo (savephoto) at its preferred size.
        camera.getView().findViewById(R.id.done_button).performClick();
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "savedphoto.jpg");
        // The lambda gives null until the file exists, and only then decodes it, so a file still
        // being written is not read early.
        Bitmap photo = NavApp.await("photo saved", () -> saved.exists() ? BitmapFactory.decodeFile(saved.getPath()) : null);
        // Both sides must end at 120 or less, though the source was 400x300.
        assertTrue(photo.getWidth() <= 120 && photo.getHeight() <= 120);
    }

    @Test
    public void vrNavShowsTheWebPageOverTheCameraPreview() throws Exception {
        // The camera feature is declared on the application's package manager, the one this shadow
        // alters.
        shadowOf(activityPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        addBackCamera();
        PrireRoActivity activity = MediaApp.start();
        NavApp.run("prirero://opennav?{\"_id\":\"nav_vr\"}");
        VrNavFragment vr = (VrNavFragment) NavApp.awaitTop(activity, "nav_vr");
        WebView web = vr.getWebView();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/dbnode-ev-demo2026/page-welcome/index.html"));
        View container = vr.getView().findViewById(R.id.camera_container);
        // The instanceof check comes before the casts, and the wait ends once the container's
        // first child is a CameraPreview.
        NavApp.await("camera preview", () -> container instanceof android.view.ViewGroup
                && ((android.view.ViewGroup) container).getChildCount() > 0
                && ((android.view.ViewGroup) container).getChildAt(0) instanceof com.prirero.android.camera.ui.CameraPreview);
    }

    /** The device's back camera (Robolectric's camera shadows know no camera until one is added). */
    private static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered facing back, the facing named in addBackCamera's comment.
        ShadowCamera.addCameraInfo(0, back);
    }

    private static android.content.pm.PackageManager activityPackageManager() {
        return com.prirero.android.PrireRoApplication.getInstance().getPackageManager();
    }
}
