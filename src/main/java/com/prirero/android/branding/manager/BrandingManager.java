package com.prirero.android.branding.manager;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Keeps the branding the app was switched to (rebranding), checks that a branding exists and
 * loads its splash image.
 */
public interface BrandingManager {

    void checkIfBrandingExist(@NonNull String branding, @NonNull CheckBrandingCallback checkBrandingCallback);

    /**
     * An empty name means no rebranding.
     */
    void setRebranding(String brandingName);

    String getRebranding();

    boolean isRebrandingActivation();

    void getBrandingSplashImage(@NonNull String branding, @NonNull BrandingSplashCallback brandingSplashCallback);

    interface CheckBrandingCallback {
        void onSuccess();

        void onFailure();
    }

    interface BrandingSplashCallback {
        void onLoad(Bitmap bitmap);

        void onFailure();
    }
}
