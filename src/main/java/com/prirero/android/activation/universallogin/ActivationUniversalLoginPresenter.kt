/*
 * Drives the universal-login activation screen. On init it clears any stored rebranding and fills
 * the view, and it enables the button only for non-blank input. A click hides the button and
 * checks the entered branding. On success the branding is stored and activation info is loaded
 * through the base presenter. Its callbacks below then activate with the public app or load legal
 * requirements, and finally open one activation page or a list. The failure paths hide the
 * progress bar and show the button again. A back press clears the branding.
 */
package com.prirero.android.activation.universallogin

import androidx.annotation.VisibleForTesting

import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.branding.manager.BrandingManager
import com.prirero.android.models.ActivationInfo

class ActivationUniversalLoginPresenter(val view: ActivationUniversalLoginContract.View)
  : ActivationPagePresenter(view), ActivationUniversalLoginContract.Presenter
{
  // Resolved once from the SSO type id. If its continueLabel is set, it replaces the default
  // button title key.
  private val activationType = getActivationType(ActivationInfo.Type.Sso.id)

  override fun init() {
    resetBranding()

    view.displayImage()
    view.displayBrandingInputHint(findTranslation("rebranding.rebranding_labels.rebrand_placeholder"))
    view.displayBrandingDescription(findTranslation("rebranding.rebranding_labels.rebrand_subtitle"))
    view.displayButtonText(findTranslation(activationType.continueLabel ?: "instantiation.continue_button_title"))
    view.hideProgressBar()
    view.disableButton()
  }

  // The empty string clears any branding from an earlier attempt, both on init and on back press.
  @VisibleForTesting
  fun resetBranding() = brandingManager.setRebranding("")

  override fun brandingValueChanged(branding: String) {
    // Whitespace such as "   " counts as blank, so the button stays disabled.
    if (branding.isNotBlank()) {
      view.enableButton()
    } else {
      view.disableButton()
    }
  }

  override fun buttonClicked() {
    view.hideButton()
    view.showProgressBar()

    // The button stays hidden until one of the callbacks restores it.
    checkIfBrandingExists(view.getBrandingInputValue())
  }

  @VisibleForTesting
  fun checkIfBrandingExists(branding: String) {
    brandingManager.checkIfBrandingExist(branding, object : BrandingManager.CheckBrandingCallback {
      override fun onSuccess() {
        // The branding is stored only after the check succeeds, and before activation info is
        // loaded.
        brandingManager.setRebranding(branding)
        loadActivationInfo()
      }

      override fun onFailure() {
        view.hideProgressBar()
        view.showButton()
        view.showToastMessage(trHelper.findBundled("rebranding.brand_error_text"))
      }
    })
  }

  override fun onActivationInfoLoadSuccess() {
    if (canActivateWithPublicApp()) {
      view.hideButton()
      view.showProgressBar()

      activateWithPublicApp()
    } else {
      loadLegalRequirements()
    }
  }

  override fun onActivationInfoLoadError(errorMessage: String?) {
    view.hideProgressBar()
    view.showButton()
    // The button is shown but stays disabled until the text changes again.
    view.disableButton()
  }

  override fun onLegalRequirementsDownloaded() {
    view.hideProgressBar()
    view.showButton()
    view.enableButton()

    showActivationListOrSingleActivation()
  }

  override fun onLegalRequirementsFailed(errorMessage: String?) {
    view.showToastMessage(errorMessage)
    view.hideProgressBar()
    view.showButton()
    view.disableButton()
  }

  override fun onLegalRequirementsMissing() {
    view.hideProgressBar()
    view.showButton()
    view.enableButton()

    showActivationListOrSingleActivation()
  }

  @VisibleForTesting
  fun showActivationListOrSingleActivation() {
    // With more than one page the list opens. Otherwise the first page's type opens directly at
    // index 0.
    if (ActivationPagePresenter.activationInfo.pages.size > 1) {
      view.showActivationListPageFragment()
    } else {
      showActivationTypeFragment(ActivationPagePresenter.activationInfo.pages[0].type, 0)
    }
  }

  override fun backPressed() {
    resetBranding()
    view.reloadLandingFragment()
  }
}
