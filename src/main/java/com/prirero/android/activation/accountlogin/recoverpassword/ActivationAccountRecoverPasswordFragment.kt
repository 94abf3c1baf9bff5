/*
 * Hosts the password-recovery screen. onCreate builds the presenter from the email argument and
 * the app scheme id. onCreateView inflates the layout, binds the inherited view fields and then
 * calls presenter.init so it can fill them. onStart wires the button and an email text watcher
 * that forward clicks and edits to the presenter. The other methods are view callbacks the
 * presenter uses to set or read the email, show a field error and push the success fragment.
 */
package com.prirero.android.activation.accountlogin.recoverpassword

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.activation.emaillogin.success.ActivationEmailSuccessFragment

class ActivationAccountRecoverPasswordFragment : ActivationPageFragment(), ActivationAccountRecoverPasswordContract.View {

    companion object {
        /**
         * Argument key for the email that is prefilled into the field.
         */
        const val USER_EMAIL_ARG = "user_email"
    }

    private lateinit var emailTextInput: TextInputLayout
    private lateinit var presenter: ActivationAccountRecoverPasswordContract.Presenter
    private var emailWatcher: TextWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument gives an empty email, which init writes into the field.
        val userEmail = arguments?.getString(USER_EMAIL_ARG) ?: ""

        presenter = ActivationAccountRecoverPasswordPresenter(
                userEmail,
                mApp.getAppSchemeId(),
                this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_account_recover_password, null)

        // These inherited fields are what the presenter drives through the view methods, so they
        // must be assigned before init runs.
        titleTextView = view.findViewById(R.id.titleTextView)
        descriptionTextView = view.findViewById(R.id.descriptionTextView)

        emailTextInput = view.findViewById(R.id.emailTextInput)
        button = view.findViewById(R.id.button)

        /* Progress Bar */
        progressBar = view.findViewById(R.id.progressBar)

        // init runs before onStart attaches the watcher, so its setText of the email does not call
        // emailInputValueChanged and the button stays enabled.
        presenter.init()

        return view
    }

    override fun onStart() {
        super.onStart()

        // onStart can run more than once per view, so initListeners is written to be repeated.
        initListeners()
    }

    private fun initListeners() {
        button.setOnClickListener {
            // Clicks while disabled are dropped here, based on isButtonEnabled rather than the
            // view's own enabled state.
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }

        // Removing the previous watcher before adding a new one keeps one watcher on the field
        // across repeated onStart calls, so each edit reaches the presenter once.
        emailWatcher?.let { emailTextInput.editText?.removeTextChangedListener(it) }
        emailWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Passes the full current text on every change.
                presenter.emailInputValueChanged(s.toString())
            }
        }
        emailTextInput.editText?.addTextChangedListener(emailWatcher)
    }

    override fun displayEmailInputHint(emailInputHint: String) {
        emailTextInput.hint = emailInputHint
    }

    override fun getEmailInputValue(): String
            = emailTextInput.editText?.text.toString()

    override fun setEmailInputValue(email: String)
    {
        emailTextInput.editText?.setText(email)
    }

    override fun showRecoverSuccess(recoverSuccessBundle: Bundle) {
        val recoverPasswordSuccess = ActivationEmailSuccessFragment()
        // The bundle built by the presenter becomes the success fragment's arguments.
        recoverPasswordSuccess.arguments = recoverSuccessBundle
        showFragment(recoverPasswordSuccess, "email_login_success_fragment", true)
    }


    override fun showErrorOnEmailInputField(errorMessage: String) {
        emailTextInput.isErrorEnabled = true
        emailTextInput.error = errorMessage
    }
}
