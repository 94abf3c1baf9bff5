package com.prirero.android.branding.set;

import androidx.annotation.NonNull;

/**
 * Contract of the set-branding dialog: the user types a branding name, which is kept once the
 * server confirms it exists.
 */
public interface SetBrandingContract {

    interface View {
        void setTitle(String title);

        void setSubtitle(String subtitle);

        void registerBrandingViewListener(@NonNull BrandingViewListener brandingViewListener);

        void showToastMessage(@NonNull String message);

        void closeView();

        void showInputText();

        void hideInputText();

        void showProgressBar();

        void hideProgressBar();

        void disableButtons();

        void enableButtons();

        /**
         * Told when the branding was confirmed and set.
         */
        interface BrandingViewListener {
            void onConfirmed();
        }
    }

    interface UserActionListener {
        void setup();

        void setBranding(@NonNull String branding, @NonNull View.BrandingViewListener brandingViewListener);

        void cancelOperation();
    }
}
