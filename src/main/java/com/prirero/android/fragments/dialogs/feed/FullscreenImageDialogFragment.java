/*
 * Shows one Bitmap full screen in a dialog with no frame or title. newInstance stores the bitmap
 * in the fragment's arguments as a Parcelable, and onCreateView reads it back from there, so a
 * recreated fragment gets the same image. onCreate picks the full-screen style, onCreateDialog
 * stretches the window, and a tap on the image dismisses the dialog.
 */
package com.prirero.android.fragments.dialogs.feed;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.common.base.Preconditions;
import com.prirero.android.R;

/**
 * Full-screen dialog that shows one image from ARGS_IMAGE. A tap on the image closes it.
 */
public class FullscreenImageDialogFragment extends DialogFragment {
    public static final String ARGS_IMAGE = "image";

    /**
     * Set in onCreateView; it holds the image and takes the tap that closes the dialog.
     */
    private ImageView imageView;

    /**
     * The image is required. checkNotNull throws as soon as the fragment is created.
     */
    public static FullscreenImageDialogFragment newInstance(@NonNull Bitmap image) {
        Preconditions.checkNotNull(image, "Image is NULL!");
        FullscreenImageDialogFragment fragment = new FullscreenImageDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_IMAGE, image);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before onCreateDialog builds the dialog, or it does not
        // apply to that dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is dropped before any content is set on the dialog's window, as Window
        // requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_image_fullscreen, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.ivFullScreen);
        // With no arguments or no image the view stays empty, but a tap still closes it.
        Bitmap image = getArguments() != null ? (Bitmap) getArguments().getParcelable(ARGS_IMAGE) : null;
        if (image != null) {
            imageView.setImageBitmap(image);
        }
        imageView.setOnClickListener(v -> dismiss());
        return rootView;
    }
}
