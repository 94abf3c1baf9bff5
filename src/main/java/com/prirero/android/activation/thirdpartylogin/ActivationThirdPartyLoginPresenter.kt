package com.prirero.android.activation.thirdpartylogin

import androidx.annotation.VisibleForTesting
import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.activation.data.TplInvitationResponse
import com.prirero.android.helpers.AppHelper
import com.prirero.android.models.ActivationInfo
import com.prirero.android.models.InvitationResponse
import com.prirero.android.models.MeDoc
import com.prirero.android.tasks.ActivationFormTask
import com.prirero.android.utils.ObjectMapperFactory
import com.prirero.android.utils.analytics.properties.LoginProperty
import okhttp3.Response
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ActivationThirdPartyLoginPresenter(val view: ActivationThirdPartyLoginContract.View) : ActivationPagePresenter(view), ActivationThirdPartyLoginContract.Presenter {

    private val activationType: ActivationInfo.ActivationType = getActivationType(ActivationInfo.Type.ThirdPartyLogin.id)
    private val formHashMap: MutableMap<String, ActivationInfo.Field> = HashMap()

    /**
     * Initialize the view with the activation page texts, input fields and policies
     */
    override fun init() {
        addInputFields(activationType)
        // Clearing first keeps a repeated init from adding the policies twice.
        clearAllPrireRoPolicies()
        addPrireRoPolicies()
        view.hideProgressBar()
        // The bundled key is used when the page defines no title.
        view.displayTitleText(findTranslation(activationType.title ?: "activation.tpl_login_screen.title"))
        view.displayDescriptionText(findTranslation(activationType.text ?: "activation.tpl_login_screen.text"))
        view.displayButtonText(findTranslation(activationType.continueLabel
                ?: "instantiation.continue_button_title"))
    }

    @VisibleForTesting
    fun addInputFields(page: ActivationInfo.ActivationType) {
        val form = page.form
        // Entries are sorted by the Field itself, and toMap keeps that order, so input fields are
        // added to the view in the order Field's comparison defines.
        val fields = form.toList().sortedBy { (_, field) -> field }.toMap()
        for ((tag, field) in fields) {
            // formHashMap is a plain HashMap, so later validation and value collection walk the
            // tags in hash order, not in display order.
            formHashMap[tag] = field
            if (ActivationInfo.Field.FieldType.fromString(field.type) == ActivationInfo.Field.FieldType.Select) {
                view.addSpinnerInputField(tag, field.values, field.label)
            } else {
                val type = ActivationInfo.Field.FieldType.fromString(field.type)
                view.addTextInputField(type, tag, field.placeholder)
            }
        }
    }

    @VisibleForTesting
    fun addPrireRoPolicies() {
        if (!legalRequirements.isEmpty()) {
            view.addPrireRoPolicies(legalRequirements)
            // By default the button is disabled if a policy checkbox is present
            view.disableButton()
        } else {
            // If there are no checkboxes the button is enabled (even if some fields are still empty)
            view.enableButton()
        }
    }

    /**
     * Called every time the "continue" button is clicked by the user
     */
    override fun buttonClicked() {
        if (validateTextInputFields()) {
            storePrireRoPoliciesIdsAccepted()
            val tagValueMap = getTagValueMap()
            sendForm(activationType.endpoint, tagValueMap)
        }
    }

    /**
     * Check all the text input fields and display the error if there are empty mandatory fields.
     *
     * Return true if all the text input fields are valid.
     */
    @VisibleForTesting
    fun validateTextInputFields(): Boolean {
        for ((tag, field) in formHashMap) {
            val value = view.getValueFromViewWithTag(tag)
            // Optional fields may stay blank. Validation stops at the first blank mandatory field
            // found, so only one error is shown per click.
            if (!field.optional && value.isBlank()) {
                val error = trHelper.findBundled("activation.mandatory_field_error")
                view.showErrorOnTextInputFieldWithTag(tag, error)
                return false
            }
        }
        return true
    }

    /**
     * Return a map of all pairs (tag -> value)
     */
    @VisibleForTesting
    fun getTagValueMap(): Map<String, String> {
        // Every known tag is sent, including optional fields left blank.
        val tagValueMap = HashMap<String, String>()
        for ((tag, field) in formHashMap) {
            val value = view.getValueFromViewWithTag(tag)
            tagValueMap[tag] = value
        }
        return tagValueMap
    }

    /**
     * Send "Third Party Login" form to the endpoint
     */
    override fun sendForm(endPoint: String?, params: Map<String, String>) {
        // With a null endpoint nothing is sent, and the button stays as it was.
        if (endPoint != null) {
            // Hiding the button while the task runs stops the form from being sent twice. Every
            // result path shows it again.
            view.hideButton()
            view.showProgressBar()

            newActivationThirdPartyLoginTask(endPoint, params).execute()
        }
    }

    /**
     * If all the policies checkboxes are checked enable the button; if not disable it
     */
    override fun policyCheckBoxClicked() {
        // The button state is recomputed on every checkbox change, so unchecking a policy disables
        // it again.
        if (areAllPrireRoPolicesAccepted()) {
            view.enableButton()
        } else {
            view.disableButton()
        }
    }

    private fun newActivationThirdPartyLoginTask(endpoint: String, params: Map<String, String>): ActivationFormTask {
        return object : ActivationFormTask(endpoint, params) {
            override fun onSuccess(response: Response) {
                // In case the activity is not visible when we get the response,
                // we register a callback to handle it once it is visible
                AppHelper.onActivityVisible(AppHelper.OnAppVisibleCallBack {
                    // The response is held until an activity is visible, so view updates never
                    // target a hidden screen.
                    newActivationSuccess(response, endpoint, params)
                })
            }

            override fun onError(t: Throwable) {
                AppHelper.onActivityVisible(AppHelper.OnAppVisibleCallBack {
                    newActivationError()
                })
            }
        }
    }

    @VisibleForTesting
    fun newActivationError() {
        trackAnalyticLoginEvent(ActivationInfo.Type.ThirdPartyLogin, LoginProperty.State.Ko)
        view.showButton()
        view.hideProgressBar()
    }

    @VisibleForTesting
    fun newActivationSuccess(response: Response, endPoint: String, params: Map<String, String>) {
        if (response.isSuccessful) {
            trackAnalyticLoginEvent(ActivationInfo.Type.ThirdPartyLogin, LoginProperty.State.Ok)
            manageThirdPartyLoginResponse(response, endPoint, params)
        } else {
            // This code is only for analytics: 401 becomes 1704, and any other failing status
            // becomes 1703. The view still receives the raw HTTP status.
            val code: Int = when (response.code()) {
                401 -> 1704
                else -> 1703
            }
            trackAnalyticLoginEvent(ActivationInfo.Type.ThirdPartyLogin, LoginProperty.State.Ko, code)
            view.showButton()
            view.hideProgressBar()
            view.showActivationError(response.code())
        }
    }

    @VisibleForTesting
    fun manageThirdPartyLoginResponse(response: Response, endPoint: String, params: Map<String, String>) {
        doAsync {
            // Parse JSON to get the objects
            val objectMapper = ObjectMapperFactory.getObjectMapper()
            // The body stream is read off the UI thread. A null or unreadable body shows the button
            // again, and the UI steps below never run.
            val tplInvitationResponse = try {
                objectMapper.readValue<TplInvitationResponse>(
                        response.body()!!.byteStream(), TplInvitationResponse::class.java)
            } catch (e: Exception) {
                uiThread {
                    view.showButton()
                    view.hideProgressBar()
                }
                return@doAsync
            }

            // View calls and activation steps must run back on the UI thread, after parsing has
            // finished.
            uiThread {
                // Stop animation
                view.showButton()
                view.hideProgressBar()

                // Persist the tpl credential information (if an account name is set)
                storeThirdPartyLoginAccountEventually(tplInvitationResponse, endPoint, params)
                // Do the public activation (if public code is there)
                activateWithPublicExtraEventually(tplInvitationResponse)
                // If there is only one event in the response install it, otherwise open event list
                installEventOrOpenEventList(tplInvitationResponse)
            }
        }
    }

    @VisibleForTesting
    fun storeThirdPartyLoginAccountEventually(tplInvitationResponse: TplInvitationResponse, endPoint: String, params: Map<String, String>) {
        // An empty account name means no credential is stored.
        if (tplInvitationResponse.accountName.isNotEmpty()) {
            MeDoc.get().subscribe { meDoc ->
                meDoc.storeThirdPartyLoginAccount(tplInvitationResponse.accountName, endPoint, params)
            }
        }
    }

    @VisibleForTesting
    fun activateWithPublicExtraEventually(invitationResponse: InvitationResponse?) {
        val url = invitationResponse?.url ?: ""
        if (url.isNotEmpty()) {
            // For "a/b?xyz" this yields "xyz". A url without "?" is passed on whole, because
            // substringAfter returns the full string when the delimiter is missing.
            val publicCode = url.substringAfter("?")
            activateByCode(publicCode)
        }
    }

    @VisibleForTesting
    fun installEventOrOpenEventList(invitationResponse: InvitationResponse?) {
        val invitationList = invitationResponse?.invitations
        // Only exactly one invitation installs directly. A null, empty or longer list opens the
        // event list, and the account there may be null.
        if (invitationList != null && invitationList.size == 1) {
            val eventCode = invitationList[0].actcode
            view.installEvent(eventCode)
        } else {
            view.openEventList(invitationResponse?.account)
        }
    }

}
