/*
 * Shows a QR code encoded from the EXTRA_QR_CODE argument and, when EXTRA_QR_EMBEDDED_IMAGE_URL is
 * given, overlays a round avatar loaded from that URL at its centre. Rendering is deferred with
 * post in onCreateView so the root view has measured sizes, since the QR side is 70% of the root's
 * shorter measured dimension. onConfigurationChanged renders both again for the new size.
 * setQrImage must run before setQrAvatar, because the qrImageSet flag it sets decides whether the
 * avatar is shown at all.
 */
package com.prirero.android.fragments.scanner;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.utils.QREncoder;

import timber.log.Timber;

public class ScannerQrFragment extends Fragment {

    /**
     * Argument keys for the string to encode and for the image URL of the centred avatar.
     */
    public static final String EXTRA_QR_CODE = "ScannerQrFragment#QRData";
    public static final String EXTRA_QR_EMBEDDED_IMAGE_URL = "ScannerQrFragment#AvatarUrl";

    /**
     * Fraction of the root view's shorter side used as the side of the QR bitmap.
     */
    private static final float QR_SIZE_PERCENT = .7f;

    RoundedImageView qrImage;
    RoundedImageView qrAvatar;
    private View contentView;
    /**
     * Records whether the last encode succeeded; setQrAvatar hides the avatar while it is false.
     */
    private boolean qrImageSet = false;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_scanner_qr, container, false);
        qrImage = (RoundedImageView) contentView.findViewById(R.id.qrContainer);
        qrAvatar = (RoundedImageView) contentView.findViewById(R.id.qrAvatar);

        // Posted so that measurements exist; a freshly inflated view still has a measured size of
        // zero here.
        contentView.post(() -> {
            setQrImage();
            setQrAvatar();
        });
        return contentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setQrImage();
        setQrAvatar();
    }

    private void setQrImage() {
        // Without the code argument nothing is drawn, and qrImageSet keeps its previous value.
        if (getArguments() == null || getArguments().getString(EXTRA_QR_CODE) == null) return;

        QREncoder encoder = new QREncoder();
        try {
            Bitmap qrBitmap = encoder.encodeAsBitmap(getArguments().getString(EXTRA_QR_CODE), BarcodeFormat.QR_CODE,
                    getQrImageSize());
            qrImage.setImageBitmap(qrBitmap);
            qrImage.setCornerRadius(50f);
            qrImageSet = true;
        } catch (WriterException e) {
            // The encoding failure is logged, and the next setQrAvatar call hides the avatar.
            qrImageSet = false;
            Timber.e(e, "Failed encoding QR");
        }
    }

    private void setQrAvatar() {
        if (!qrImageSet) {
            qrAvatar.setVisibility(View.GONE);
            return;
        }

        // A missing URL leaves the avatar view as the layout defines it.
        if (getArguments() == null || getArguments().getString(EXTRA_QR_EMBEDDED_IMAGE_URL) == null) return;

        // Posted on qrImage so that its measured height and position are read after it is laid out
        // with the new bitmap; failure and cancellation hide the avatar.
        qrImage.post(() -> ImageLoader.getInstance().loadImage(getArguments().getString(EXTRA_QR_EMBEDDED_IMAGE_URL), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                qrAvatar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                qrAvatar.setVisibility(View.VISIBLE);

                // The avatar side is 30% of the QR view's height and is centred vertically on it:
                // for a 756 px QR the size is 226 and the top is qrImage.getY() + 378 - 113. The
                // view is then enlarged by 12 dp on each axis to make room for the white border.
                int size = (int) (qrImage.getMeasuredHeight() * 0.3f);
                qrAvatar.setY(qrImage.getY() + qrImage.getMeasuredHeight() / 2 - size / 2);

                ViewGroup.LayoutParams qrAvatarParams = qrAvatar.getLayoutParams();
                qrAvatarParams.height = size + (int) DeviceHelper.fromDensity(12);
                qrAvatarParams.width = size + (int) DeviceHelper.fromDensity(12);
                qrAvatar.setLayoutParams(qrAvatarParams);

                qrAvatar.setImageBitmap(bitmap);
                qrAvatar.setBorderColor(Color.WHITE);
                qrAvatar.setBorderWidth(12f);
                qrAvatar.setOval(true);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                qrAvatar.setVisibility(View.GONE);
            }
        }));
    }

    private int getQrImageSize() {
        // For a 1080x1920 root the shorter side is 1080, which gives a 756 px QR.
        int min = contentView.getMeasuredHeight() > contentView.getMeasuredWidth()
                ? contentView.getMeasuredWidth()
                : contentView.getMeasuredHeight();
        int size = (int) (min * QR_SIZE_PERCENT);
        return size;
    }

}
