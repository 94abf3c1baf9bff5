/*
 * Fills the list page from the inherited activationInfo. It adds one button per page, then sets
 * the title and description from the first page. Each label is the page's branded title if it has
 * one, otherwise a bundled string chosen by page type. A click is forwarded with type and index to
 * the inherited showActivationTypeFragment.
 */
package com.prirero.android.activation.activationlistpage

import androidx.annotation.VisibleForTesting
import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.helpers.ActivationHelper
import com.prirero.android.models.ActivationInfo

class ActivationListPagePresenter(val view: ActivationListPageContract.View) : ActivationPagePresenter(view), ActivationListPageContract.Presenter {

    override fun init() {
        createAndAddLoginButtons()

        // pages[0] needs at least one page. With an empty list no buttons are added and this index
        // throws.
        view.displayTitleText(ActivationHelper.translateBranding(activationInfo.pages[0].activationListTitle, "activation.activation_list_screen.activation_list_title"))
        view.displayDescriptionText(ActivationHelper.translateBranding(activationInfo.pages[0].text))
    }

    override fun buttonClicked(activationType: String, activationPageIndex: Int) {
        showActivationTypeFragment(activationType, activationPageIndex)
    }

    @VisibleForTesting
    fun createAndAddLoginButtons() {
        // Each button's index is the page's position in activationInfo.pages, so a click can be
        // matched back to that page.
        activationInfo.pages.forEachIndexed { index, page ->
            val buttonTitle = getButtonTitle(page)
            val activationType = page.type

            view.addButton(buttonTitle, activationType, index)
        }
    }

    @VisibleForTesting
    fun getButtonTitle(activationType: ActivationInfo.ActivationType): String {
        return when {
            activationType.activationButtonTitle != null && !activationType.activationButtonTitle.isBlank() ->
                ActivationHelper.translateBranding(activationType.activationButtonTitle)
            activationType.type == ActivationInfo.Type.AccountLogin.id ->
                trHelper.findBundled("activation.account_login_screen.activation_button_title")
            activationType.type == ActivationInfo.Type.PublicLogin.id ->
                trHelper.findBundled("activation.public_login_screen.activation_button_title")
            // Standard maps to the email login key and StandardPlus to the event login key. An
            // unknown type gets a fixed placeholder label.
            activationType.type == ActivationInfo.Type.Standard.id ->
                    trHelper.findBundled("activation.email_login_screen.activation_button_title")
            activationType.type == ActivationInfo.Type.ThirdPartyLogin.id ->
                    trHelper.findBundled("activation.tpl_login_screen.activation_button_title")
            activationType.type == ActivationInfo.Type.Sso.id ->
                    trHelper.findBundled("activation.sso_login_screen.activation_button_title")
            activationType.type == ActivationInfo.Type.StandardPlus.id ->
                    trHelper.findBundled("activation.event_login_screen.activation_button_title")
            else -> "NO SUCH ACTIVATION LABEL"
        }
    }
}
