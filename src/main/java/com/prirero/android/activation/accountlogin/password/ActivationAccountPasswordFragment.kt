/*
 * Shows the password step of account login for an email passed in through the fragment arguments
 * and forwards user input to a presenter. onCreate builds the presenter from that email and the
 * app scheme id, onCreateView binds the views and then runs presenter.init, and the listeners are
 * attached once the view state is restored. The presenter calls back through the View methods to
 * set the hint, errors and forgot-password visibility, and to open the recover-password screen
 * with the same email.
 */
package com.prirero.android.activation.accountlogin.password

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.activation.accountlogin.recoverpassword.ActivationAccountRecoverPasswordFragment
import com.prirero.android.activation.activationpage.ActivationPageFragment

class ActivationAccountPasswordFragment : ActivationPageFragment(), ActivationAccountPasswordContract.View {

    private lateinit var presenter: ActivationAccountPasswordContract.Presenter
    private lateinit var email: String

    private lateinit var passwordTextInput: TextInputLayout
    private lateinit var forgotPasswordTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument becomes an empty email rather than null, so the presenter always
        // receives a String.
        email = arguments?.getString(USER_EMAIL_ARG) ?: ""
        presenter = ActivationAccountPasswordPresenter(mApp.appSchemeId, email, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated without a parent, so its root layout params are not resolved
        // against the container.
        val view = inflater.inflate(R.layout.fragment_account_password_manual_activation, null)

        // Init Views
        passwordTextInput = view.findViewById(R.id.passwordTextInput)
        forgotPasswordTextView = view.findViewById(R.id.forgotPasswordTextView)
        button = view.findViewById(R.id.button)
        progressBar = view.findViewById(R.id.progressBar)

        // Every lateinit view is assigned before init, so callbacks the presenter makes from init
        // find them set; touching one earlier would throw UninitializedPropertyAccessException.
        presenter.init()

        return view
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        initListeners()
    }

    private fun initListeners() {
        // Button Listener
        button.setOnClickListener {
            // Clicks are still delivered while the button looks disabled, so this flag from the
            // base page is what actually blocks them.
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }

        // Password Input Value change listener
        passwordTextInput.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only the change event is forwarded; the presenter reads the text back through
                // getPasswordInputValue.
                presenter.passwordInputValueChanged()
            }

        })

        // Forgot Password Click Listener
        forgotPasswordTextView.setOnClickListener {
            presenter.forgotPasswordClicked()
        }
    }

    override fun getPasswordInputValue(): String {
        // If the layout has no EditText, the nullable text turns into the string "null" rather
        // than an empty string.
        return passwordTextInput.editText?.text.toString()
    }

    override fun displayPasswordInputHint(passwordInputHint: String) {
        passwordTextInput.hint = passwordInputHint
    }

    override fun displayForgotPasswordText(forgotPasswordText: String) {
        forgotPasswordTextView.text = forgotPasswordText
    }

    override fun showErrorOnPasswordInputField(errorMessage: String) {
        // The error state is enabled before the message is set, so the layout has room to show it.
        passwordTextInput.isErrorEnabled = true
        passwordTextInput.error = errorMessage
    }

    override fun hideForgotPasswordText() {
        forgotPasswordTextView.visibility = View.GONE
    }

    override fun showForgotPasswordText() {
        forgotPasswordTextView.visibility = View.VISIBLE
    }

    override fun showRecoverPasswordFragment(email: String) {
        val accountPasswordRecoverFragment = ActivationAccountRecoverPasswordFragment()
        val bundle = Bundle()
        // The same key is used so the recover fragment can read the email the way onCreate reads
        // it here.
        bundle.putString(USER_EMAIL_ARG, email)
        accountPasswordRecoverFragment.arguments = bundle
        showFragment(accountPasswordRecoverFragment, "account_login_recover_fragment", true)
    }

    companion object {
        const val USER_EMAIL_ARG = "user_email"
    }
}
