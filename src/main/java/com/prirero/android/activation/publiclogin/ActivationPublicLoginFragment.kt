/*
 * Shows the public-login activation form, whose fields and policy views
 * ActivationPublicLoginPresenter adds at runtime through the View callbacks. The presenter is
 * created in onCreate, and its init runs in onCreateView only after the containers and base views
 * are bound. Each field carries its id as a view tag, and reads and error marks go through that
 * tag. Button clicks, text edits and policy checkbox clicks are forwarded to the presenter.
 */
package com.prirero.android.activation.publiclogin

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.activation.emaillogin.success.ActivationEmailSuccessFragment
import com.prirero.android.helpers.AppHelper
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.models.ActivationInfo

open class ActivationPublicLoginFragment : ActivationPageFragment(), ActivationPublicLoginContract.View {

    private lateinit var presenter: ActivationPublicLoginContract.Presenter

    private lateinit var formContainer: LinearLayout
    private lateinit var prireRoPolicyContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, not in onCreateView, so one presenter serves every view this fragment
        // instance creates.
        presenter = ActivationPublicLoginPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_public_activation, null)
        formContainer = view.findViewById(R.id.formContainer)
        prireRoPolicyContainer = view.findViewById(R.id.prireRoPolicyContainer)
        button = view.findViewById(R.id.button)
        titleTextView = view.findViewById(R.id.titleTextView)
        descriptionTextView = view.findViewById(R.id.descriptionTextView)

        // Runs after every findViewById, because the presenter's callbacks add children to these
        // containers.
        presenter.init()

        return view
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start; setOnClickListener replaces the previous listener, so clicks are
        // not forwarded twice.
        initListeners()
    }

    private fun initListeners() {
        button.setOnClickListener {
            // Clicks are dropped while isButtonEnabled is false.
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }
    }

    override fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>) {
        val view = createPrireRoPolicyView(legalRequirements)
        prireRoPolicyContainer.addView(view)
    }

    override fun onPolicyCheckBoxClicked() {
        presenter.policyCheckBoxClicked()
    }

    override fun addTextInputField(fieldType: ActivationInfo.Field.FieldType, id: String, placeholder: String) {
        val textInput = createTextInputField(fieldType, id, placeholder)
        // Each field gets its own watcher, so a keystroke in any field calls
        // textInputValueChanged.
        addTextInputListener(textInput)
        formContainer.addView(textInput)
    }

    private fun addTextInputListener(textInput: TextInputLayout) {
        textInput.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                presenter.textInputValueChanged()
            }
        })
    }

    override fun addSpinnerInputField(id: String, values: List<ActivationInfo.Value>, label: String) {
        val spinner = createSpinnerInputField(id, values, label)
        formContainer.addView(spinner)
    }

    override fun getValueFromViewWithTag(id: String): String {
        // An id with no matching view, or a view of another type, yields an empty string.
        val view = formContainer.findViewWithTag<View>(id)
        return when (view) {
            is TextInputLayout -> {
                view.editText?.text.toString()
            }
            is Spinner -> {
                // A spinner's value is its selected item's identifier, found through the adapter
                // stored for this id; a missing adapter or item gives an empty string.
                val adapter = activationSpinnerDataAdapters[id]
                val selectedItem = adapter?.getItem(view.selectedItemPosition)

                selectedItem?.identifier ?: ""
            }
            else -> {
                ""
            }
        }
    }

    override fun showErrorOnTextInputFieldWithTag(id: String, errorMessage: String) {
        // If no TextInputLayout has this tag, both assignments are skipped through the safe calls.
        val textInput = formContainer.findViewWithTag<TextInputLayout>(id)
        textInput?.isErrorEnabled = true
        textInput?.error = errorMessage
    }

    override fun clearErrorOnTextInputFieldWithId(id: String) {
        val textInput = formContainer.findViewWithTag<TextInputLayout>(id)
        textInput?.isErrorEnabled = false
        textInput?.error = ""
    }

    override fun showActivationError() {
        // The error is not shown here but handed to AppHelper.onActivityVisible as a
        // ShowActivationErrorCallBack.
        AppHelper.onActivityVisible(ShowActivationErrorCallBack())
    }

    override fun showActivationSuccess(bundle: Bundle) {
        val emailSuccessFragment = ActivationEmailSuccessFragment()
        emailSuccessFragment.arguments = bundle
        showFragment(emailSuccessFragment, "email_login_success_fragment", true)
    }
}
