/*
 * Shows the email activation screen and passes every user action to an ActivationEmailPresenter,
 * which changes the screen by calling the ActivationEmailContract.View methods below. The
 * presenter is built in onCreate from the fragment arguments. The views are bound in onCreateView
 * before presenter.init runs, and listeners are attached in onStart. The presenter reads the input
 * back, sets hints, errors and button state, and in the end asks this fragment to open the success
 * screen with a bundle it has prepared.
 */
package com.prirero.android.activation.emaillogin.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.activation.emaillogin.success.ActivationEmailSuccessFragment
import com.prirero.android.legalrequirements.data.LegalRequirement

import java.util.ArrayList

class ActivationEmailFragment : ActivationPageFragment(), ActivationEmailContract.View {

    private lateinit var presenter: ActivationEmailContract.Presenter
    private lateinit var prireRoPolicyContainer: LinearLayout
    private lateinit var emailTextInput: TextInputLayout
    private lateinit var emailInputDescriptionTextView: TextView
    /**
     * Kept so that the watcher from an earlier onStart can be removed before a new one is added;
     * it is null until the first onStart.
     */
    private var emailTextWatcher: TextWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ActivationEmailPresenter(arguments, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_email_activation, null)
        prireRoPolicyContainer = view.findViewById(R.id.prireRoPolicyContainer)
        emailTextInput = view.findViewById(R.id.emailTextInput)
        emailInputDescriptionTextView = view.findViewById(R.id.emailInputDescription)
        // button and progressBar are inherited fields, and they must be bound here because
        // presenter.init, called next, shows, hides and disables them.
        button = view.findViewById(R.id.continueButton)
        progressBar = view.findViewById(R.id.progressBar)

        presenter.init()
        return view
    }

    override fun onStart() {
        super.onStart()
        initListeners()
    }

    private fun initListeners() {
        button.setOnClickListener {
            // Clicks on a disabled button are ignored, so the presenter acts only after it has
            // enabled the button itself.
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }

        // Without this removal, each return to onStart would add another watcher, and the
        // presenter would receive every text change more than once.
        emailTextInput.editText?.removeTextChangedListener(emailTextWatcher)
        emailTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                // Each keystroke makes the presenter check again whether the continue button can
                // be enabled.
                presenter.emailInputValueChanged(text.toString())
            }

            override fun afterTextChanged(s: Editable) {
            }
        }
        emailTextInput.editText?.addTextChangedListener(emailTextWatcher)
    }

    /*
    Add the PrireRo policy views to the policy container.
    */
    override fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>) {
        val prireRoPolicyView = createPrireRoPolicyView(legalRequirements)
        prireRoPolicyContainer.addView(prireRoPolicyView)
    }

    override fun onPolicyCheckBoxClicked() {
        presenter.policyCheckBoxClicked()
    }

    /*
    Return email value from input
     */
    override fun getEmailInputValue(): String {
        return emailTextInput.editText?.text.toString()
    }

    override fun showErrorOnTextInputField(errorMessage: String) {
        emailTextInput.isErrorEnabled = true
        emailTextInput.error = errorMessage
    }

    /*
    Navigate to ActivationEmailSuccess screen.
     */
    override fun showActivationSuccess(bundle: Bundle) {
        val fragment = ActivationEmailSuccessFragment()
        // The bundle built by the presenter becomes the success fragment's arguments.
        fragment.arguments = bundle
        showFragment(fragment, "email_login_success_fragment", true)
    }

    override fun displayEmailInputHint(emailInputHint: String?) {
        emailTextInput.hint = emailInputHint
    }

    override fun displayEmailInputDescription(emailInputDescription: String?) {
        emailInputDescriptionTextView.text = emailInputDescription
    }
}
