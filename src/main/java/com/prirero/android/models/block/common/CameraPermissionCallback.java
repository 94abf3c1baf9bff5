/*
 * Handles the result of a permission request made for an AttachmentBlockCreator. On success it
 * waits until an activity is visible, then opens a CameraDialogFragment with the given extras and
 * hands its results back to the creator through CameraDialogResultCallback. On refusal it may show
 * a dialog that explains the need and links to the app settings.
 */
package com.prirero.android.models.block.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.android.fragments.dialogs.feed.CameraDialogFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.utils.PermissionHelper;

import java.util.HashMap;
import java.util.List;

class CameraPermissionCallback implements PermissionHelper.PermissionRequestCallback {
    final AttachmentBlockCreator creator;
    final Bundle cameraFragmentExtras;
    final Activity activity;

    CameraPermissionCallback(AttachmentBlockCreator creator, Bundle cameraFragmentExtras, Activity activity) {
        this.creator = creator;
        this.cameraFragmentExtras = cameraFragmentExtras;
        this.activity = activity;
    }

    @Override
    public void onGranted() {
        // The fragment is only built once AppHelper reports an activity as visible, rather than
        // straight away.
        AppHelper.INSTANCE.onActivityVisible(fragmentManager -> {
            CameraDialogFragment cameraDialogFragment = new CameraDialogFragment();
            cameraDialogFragment.setArguments(cameraFragmentExtras);
            cameraDialogFragment.setCameraDialogCallbacks(new CameraDialogResultCallback(CameraPermissionCallback.this));
            // The dialog is shown through the support fragment manager, so if the stored activity
            // is not an AppCompatActivity the fragment is built but never shown.
            if (activity instanceof AppCompatActivity) {
                cameraDialogFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "FeedCameraDialog");
            }
        });
    }

    @Override
    public void onDeclined(HashMap<Boolean, List<String>> resultsMap) {
        // Both the false and true keys must be in the map, since each list is read without a
        // check; the dialog appears only when the false list is empty.
        if (resultsMap.get(false).isEmpty()) {
            // The dialog uses the app's current activity rather than the activity stored in this
            // callback.
            AlertDialog.Builder infoDialog = new AlertDialog.Builder(AttachmentBlockCreator.app.getCurrentActivity());
            infoDialog.setTitle("Grant permissions");
            infoDialog.setPositiveButton("Settings", (dialog, which) -> PermissionHelper.openAppSettings());
            infoDialog.setNegativeButton("Cancel", null);
            // The message is chosen from the first permission in the true list; any permission
            // other than these two gives a dialog with a title and buttons but no message.
            switch (resultsMap.get(true).get(0)) {
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    infoDialog.setMessage("You have to grant Storage permissions in order to take a photo");
                    break;
                case "android.permission.CAMERA":
                    infoDialog.setMessage("You have to grant Camera permissions in order to take a photo");
            }
            infoDialog.show();
        }
    }
}
