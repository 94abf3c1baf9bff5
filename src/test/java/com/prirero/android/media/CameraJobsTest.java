package com.prirero.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.prirero.android.api.PrireRoDatabase;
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
import java.util.Arrays;
import java.util.Map;

/** camera_nav (a profile photo picked, cropped, saved by savephoto and its path reported) and vr_nav (the web view over the camera preview). */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    @Test
    public void pickedPhotoIsCroppedSavedAndItsPathReported() throws Exception {
        addBackCamera();
        PrireRoActivity activity = MediaApp.start(MediaApp.doc("_id", "nav_camera_i13", "fp_type", "nav", "navtype", "camera_nav",
                "title", "Camera", "editing", MediaApp.doc(), "shows_cancel_warning", true,
                "ds", MediaApp.doc("default", "library", "camera", MediaApp.doc("enabled", false), "library", MediaApp.doc("enabled", true)),
                "on", Arrays.asList(
                        MediaApp.doc("type", "photo_edited", "target", "prirero://savephoto?{\"preferred_size\":\"120x120\",\"mode\":\"fit\"}"),
                        MediaApp.doc("type", "photo_edited", "target", "prirero://runscript?{\"path\":\"i13/photo\",\"params\":{\"path\":\"{{photo_filepath}}\"}}"))));
        PrireRoDatabase db = MediaApp.withScript("photo", "function (ctx, params, callback) {"
                + " ctx.event.db.insert({_id: 'i13-photo', path: params.path}, function (err) { callback(err, true); }); }");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_camera_i13\"}");
        CameraNavUi camera = (CameraNavUi) NavApp.awaitTop(activity, "nav_camera_i13");

        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        camera.getView().findViewById(R.id.library_button).performClick();
        NavApp.idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = NavApp.await("library opened", shadow::getNextStartedActivityForResult);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        NavApp.await("photo shown", () -> camera.getView().findViewById(R.id.tmp_photo).getVisibility() == View.VISIBLE
                && camera.getView().findViewById(R.id.done_button).isEnabled());
        assertTrue("Done reads on its button", NavApp.readable(camera.getView().findViewById(R.id.done_button)));

        camera.getView().findViewById(R.id.done_button).performClick();
        Map<?, ?> reported = NavApp.await("path reported", () -> NavApp.get(db, "i13-photo"));
        File saved = new File((String) reported.get("path"));
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "savedphoto.jpg"), saved);
        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull("no photo at the reported path", photo);
        assertTrue(photo.getWidth() <= 120 && photo.getHeight() <= 120);
    }

    @Test
    public void vrNavShowsTheWebPageOverTheCameraPreview() throws Exception {
        shadowOf(activityPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        addBackCamera();
        PrireRoActivity activity = MediaApp.start();
        NavApp.run("prirero://opennav?{\"_id\":\"nav_vr\"}");
        VrNavFragment vr = (VrNavFragment) NavApp.awaitTop(activity, "nav_vr");
        WebView web = vr.getWebView();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/dbnode-ev-demo2026/page-welcome/index.html"));
        View container = vr.getView().findViewById(R.id.camera_container);
        NavApp.await("camera preview", () -> container instanceof android.view.ViewGroup
                && ((android.view.ViewGroup) container).getChildCount() > 0
                && ((android.view.ViewGroup) container).getChildAt(0) instanceof com.prirero.android.camera.ui.CameraPreview);
    }

    /** The device's back camera (Robolectric's camera shadows know no camera until one is added). */
    private static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    private static android.content.pm.PackageManager activityPackageManager() {
        return com.prirero.android.PrireRoApplication.getInstance().getPackageManager();
    }
}
