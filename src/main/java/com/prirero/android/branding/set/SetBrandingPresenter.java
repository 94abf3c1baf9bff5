/*
 * Drives the branding dialog. setup fills the title and subtitle from bundled translations.
 * setBranding puts the view into a busy state and asks the shared BrandingManagerImpl whether the
 * name exists. It then either stores the name and closes, or restores the input and shows an error
 * toast.
 */
package com.prirero.android.branding.set;

import androidx.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.prirero.android.branding.manager.BrandingManager;
import com.prirero.android.branding.manager.BrandingManagerImpl;
import com.prirero.android.helpers.TrHelper;

public class SetBrandingPresenter implements SetBrandingContract.UserActionListener {

    public static final String DIALOG_TITLE_KEY = "rebranding.rebranding_labels.rebrand_title";
    public static final String DIALOG_SUBTITLE_KEY = "rebranding.rebranding_labels.rebrand_subtitle";
    public static final String BRAND_ERROR_TEXT_KEY = "rebranding.brand_error_text";

    private SetBrandingContract.View view;
    /**
     * Taken from getInstance during construction, so a test must call setInstance before creating
     * the presenter.
     */
    private BrandingManagerImpl brandingManager;
    private TrHelper trHelper;

    public SetBrandingPresenter(SetBrandingContract.View view) {
        this.view = Preconditions.checkNotNull(view, "View is NULL!");
        this.brandingManager = BrandingManagerImpl.getInstance();
        this.trHelper = TrHelper.getInstance();
    }

    @Override
    public void setup() {
        view.setTitle(trHelper.findBundled(DIALOG_TITLE_KEY));
        view.setSubtitle(trHelper.findBundled(DIALOG_SUBTITLE_KEY));
    }

    @Override
    public void setBranding(@NonNull final String branding, @NonNull final SetBrandingContract.View.BrandingViewListener brandingViewListener) {
        Preconditions.checkNotNull(branding, "Branding string is NULL!");
        Preconditions.checkNotNull(brandingViewListener, "BrandingViewListener is NULL!");

        // Hiding the input and disabling both buttons prevents a second submit while the request
        // is outstanding.
        view.hideInputText();
        view.showProgressBar();
        view.disableButtons();
        brandingManager.checkIfBrandingExist(branding, new BrandingManager.CheckBrandingCallback() {
            @Override
            public void onSuccess() {
                // Stored before onConfirmed so the listener can already read the new name through
                // getRebranding.
                brandingManager.setRebranding(branding);
                view.closeView();
                brandingViewListener.onConfirmed();
            }

            @Override
            public void onFailure() {
                // Reverses the three busy-state steps so the user can edit the name and try again.
                view.hideProgressBar();
                view.showInputText();
                view.enableButtons();
                view.showToastMessage(trHelper.findBundled(BRAND_ERROR_TEXT_KEY));
            }
        });
    }

    @Override
    public void cancelOperation() {
        view.closeView();
    }
}
