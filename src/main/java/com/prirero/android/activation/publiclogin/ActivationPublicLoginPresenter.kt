/*
 * Drives the public-login activation screen: it builds input views from the public-login
 * activation type's form, keeps the continue button enabled only while every mandatory field is
 * non-blank and all policies are accepted, and posts the field values to the type's endpoint. The
 * network task reports back through AppHelper once the app is visible. A successful HTTP response
 * is parsed off the main thread, then either a code taken from the returned url is activated or a
 * confirmation bundle is shown. formHashMap starts empty and is filled by addInputFields during
 * init (or replaced by setFormHashMap), so validation and form sending depend on that having
 * happened first.
 */
package com.prirero.android.activation.publiclogin

import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.activation.data.DsPublicLoginExtraResponse
import com.prirero.android.helpers.AppHelper
import com.prirero.android.models.ActivationInfo
import com.prirero.android.tasks.ActivationFormTask
import com.prirero.android.utils.ObjectMapperFactory
import com.prirero.android.utils.analytics.properties.LoginProperty

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ActivationPublicLoginPresenter(val view: ActivationPublicLoginContract.View)
    : ActivationPagePresenter(view), ActivationPublicLoginContract.Presenter {

    /**
     * Resolved once at construction; the screen's title, text, form and endpoint all come from
     * this one type.
     */
    private val activationType = getActivationType(ActivationInfo.Type.PublicLogin.id)

    /**
     * Maps each view tag to its field definition. It is a plain HashMap, so later iteration does
     * not follow the sorted form order. When it is empty, validation passes and an empty map is
     * sent.
     */
    private var formHashMap = HashMap<String, ActivationInfo.Field>()

    override fun init() {
        addInputFields(activationType)
        clearAllPrireRoPolicies()
        addPrireRoPolicies()

        // The button starts disabled and is only re-evaluated when text input or a policy checkbox
        // changes.
        view.disableButton()

        // When the type has no title or text, fixed translation keys are used instead.
        view.displayTitleText(findTranslation(activationType.title ?: "activation.public_login_screen.title"))
        view.displayDescriptionText(findTranslation(activationType.text ?: "activation.public_login_screen.text"))
        view.displayButtonText(findTranslation("general.continue"))
    }

    @VisibleForTesting
    fun addInputFields(activationType: ActivationInfo.ActivationType) {
        val form = activationType.form

        // We need to sort form based on Field's order
        val sortedFieldHashMap: Map<String, ActivationInfo.Field> = form
                .toList().sortedBy { (_, field) -> field }
                .toMap()

        // sortedBy compares the Field values themselves, and toMap keeps that order, so views are
        // added to the screen in the fields' own ordering.
        sortedFieldHashMap.iterator().forEach { (tag, field) ->
            formHashMap[tag] = field
            // Select fields become spinners filled with the field's values. Every other type
            // becomes a text field built from the parsed type and its placeholder.
            if (ActivationInfo.Field.FieldType.fromString(field.type) == ActivationInfo.Field.FieldType.Select) {
                view.addSpinnerInputField(tag, field.values, field.label)
            } else {
                view.addTextInputField(ActivationInfo.Field.FieldType.fromString(field.type), tag, field.placeholder)
            }
        }
    }

    @VisibleForTesting
    fun addPrireRoPolicies() {
        if (legalRequirements.isNotEmpty()) {
            view.addPrireRoPolicies(legalRequirements)
        }
    }

    override fun buttonClicked() {
        // Only mandatory fields are rechecked here; policy acceptance is relied on through the
        // button's enabled state. Accepted policy ids are stored before the request goes out.
        if (validateMandatoryInputFields()) {
            storePrireRoPoliciesIdsAccepted()
            val tagValueMap = getTagValueMap()
            sendForm(activationType.endpoint, tagValueMap)
        }
    }

    override fun textInputValueChanged() {
        enableOrDisableButton()
    }

    @VisibleForTesting
    fun enableOrDisableButton() {
        // For example, if all mandatory fields are filled but one policy is unchecked, the code
        // falls through to disableButton.
        if (validateMandatoryInputFields()) {
            if (areAllPrireRoPolicesAccepted()) {
                view.enableButton()
                return
            }
        }

        view.disableButton()
    }

    @VisibleForTesting
    fun validateMandatoryInputFields(doOthersCheck: Boolean = false): Boolean {
        // Returns false at the first mandatory field whose view value is blank, and a
        // whitespace-only value counts as blank. Optional fields are read but never checked.
        formHashMap.forEach { (tag, field) ->
            val currentValue = view.getValueFromViewWithTag(tag)

            if (!field.optional) {
                if (currentValue.isBlank()) {
                    return false
                }
            }
        }
        return true
    }

    @VisibleForTesting
    fun getTagValueMap(): Map<String, String> {
        val tagValueMap = HashMap<String, String>()

        // Every tag is included, optional or not, so untouched optional fields are sent with
        // whatever the view returns for them.
        formHashMap.forEach { tag, _ ->
            val value = view.getValueFromViewWithTag(tag)
            tagValueMap[tag] = value
        }
        return tagValueMap
    }

    override fun sendForm(endPoint: String?, params: Map<String, String>) {

        // With a null endpoint nothing is sent and no error is shown.
        if (endPoint != null) {
            val task = newActivationPublicLoginTask(endPoint, params)
            task.execute()
        }
    }

    override fun policyCheckBoxClicked() {
        enableOrDisableButton()
    }

    @VisibleForTesting
    fun newActivationPublicLoginTask(endpoint: String, params: Map<String, String>): ActivationFormTask {
        return object : ActivationFormTask(endpoint, params) {
            override fun onError(t: Throwable) {
                // Both callbacks are deferred through onActivityVisible so that view updates
                // happen once the app is visible; the fragment manager argument is not used.
                AppHelper.onActivityVisible(object : AppHelper.OnAppVisibleCallBack {
                    override fun onAppVisible(currentFragmentManager: androidx.fragment.app.FragmentManager?) {
                        newActivationError()
                    }
                })
            }

            /**
             * Any completed response arrives here, whatever its status, and the status check
             * happens in newActivationSuccess.
             */
            override fun onSuccess(response: okhttp3.Response) {
                AppHelper.onActivityVisible(object : AppHelper.OnAppVisibleCallBack {
                    override fun onAppVisible(currentFragmentManager: androidx.fragment.app.FragmentManager?) {
                        newActivationSuccess(response, params)
                    }
                })
            }
        }
    }

    @VisibleForTesting
    fun newActivationError() {
        trackAnalyticLoginEvent(ActivationInfo.Type.PublicLogin, LoginProperty.State.Ko)
        view.showActivationError()
    }

    @VisibleForTesting
    fun newActivationSuccess(response: okhttp3.Response, params: Map<String, String>) {
        // A non-successful status is tracked as Ko and shows the same error as a transport
        // failure.
        if (response.isSuccessful) {
            trackAnalyticLoginEvent(ActivationInfo.Type.PublicLogin, LoginProperty.State.Ok)
            managePublicLoginResponse(response, params)
        } else {
            trackAnalyticLoginEvent(ActivationInfo.Type.PublicLogin, LoginProperty.State.Ko)
            onActivationError()
        }
    }

    @VisibleForTesting
    fun managePublicLoginResponse(response: okhttp3.Response, params: Map<String, String>) {
        // The body is read and parsed on a background thread. Any exception, including a null body
        // hitting the !! operator, posts an error to the UI thread and ends the block.
        doAsync {
            val objectMapper = ObjectMapperFactory.getObjectMapper()

            val dsResponse = try {
                objectMapper.readValue(response.body()!!.bytes(), DsPublicLoginExtraResponse::class.java)
            } catch (e: Exception) {
                uiThread { onActivationError() }
                return@doAsync
            }

            uiThread {
                val activationCode = grabPublicLoginExtraActivationCode(dsResponse)
                if (activationCode.isNotEmpty()) {
                    activateByCode(activationCode)
                } else {
                    // Without a code, the confirmation screen is built from the submitted values,
                    // using the "email" field, or an empty string if it is absent.
                    onActivationSuccess(params["email"] ?: "", params as HashMap<String, String>)
                }
            }
        }
    }

    @VisibleForTesting
    fun grabPublicLoginExtraActivationCode(dsPublicLoginExtraResponse: DsPublicLoginExtraResponse): String {
        // The text after the last "?" is taken: "a/b?xyz" gives "xyz". A non-empty url with no "?"
        // comes back whole, and an empty url gives "".
        return if (dsPublicLoginExtraResponse.url.isNotEmpty()) {
            dsPublicLoginExtraResponse.url.substringAfterLast("?")
        } else {
            ""
        }
    }

    @VisibleForTesting
    fun onActivationSuccess(email: String, params: HashMap<String, String>) {
        val bundle = getActivationSuccessBundle(email, params)

        view.showActivationSuccess(bundle)
    }

    @VisibleForTesting
    fun getActivationSuccessBundle(email: String, params: HashMap<String, String>): Bundle {
        val bundle = bundleFactory()

        bundle.apply {
            putString("title", findBundledTranslation("activation.public_login_screen.confirmation_title"))
            putString("message", findBundledTranslation("activation.public_login_screen.confirmation_text"))
            putString("user_email", email)
            putString("button_text", findBundledTranslation("activation.public_login_screen.confirmation_open_email_button"))
            putString("question_text", findBundledTranslation("activation.public_login_screen.confirmation_secondary_text"))
            putString("resend_text", findBundledTranslation("activation.public_login_screen.confirmation_secondary_button_title"))
            // Marks the confirmation as coming from public login and carries the submitted values
            // along with it.
            putBoolean("is_public_activation", true)
            putSerializable("public_login_params", params)
        }
        return bundle
    }

    @VisibleForTesting
    fun bundleFactory() = Bundle()

    @VisibleForTesting
    fun onActivationError() {
        // Unlike newActivationError, this does not track analytics, so the parse-failure path
        // shows the error without a Ko event of its own.
        view.showActivationError()
    }

    @VisibleForTesting
    fun setFormHashMap(formHashMap: HashMap<String, ActivationInfo.Field>) {
        // Replaces the map wholesale, so later validation and sending use exactly these tags.
        this.formHashMap = formHashMap
    }
}
