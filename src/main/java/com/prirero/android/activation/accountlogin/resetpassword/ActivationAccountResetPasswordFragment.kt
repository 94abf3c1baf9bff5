/*
 * Shows the password-reset page: a token from the fragment arguments goes to a presenter, and the
 * presenter drives the page through the display and navigation methods below. The presenter is
 * built in onCreate, so it exists before onCreateView calls its init. Edits to the two password
 * fields and clicks on the button are forwarded to the presenter. The presenter reads the field
 * values back through the getter methods, and it answers with hints, strength text, match
 * messages, an error dialog or a move to the login page.
 */
package com.prirero.android.activation.accountlogin.resetpassword

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.activation.accountlogin.login.ActivationAccountLoginFragment
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.helpers.AppHelper
import com.prirero.android.helpers.FragmentHelper

class ActivationAccountResetPasswordFragment: ActivationPageFragment(), ActivationAccountResetPasswordContract.View {

    private lateinit var presenter: ActivationAccountResetPasswordContract.Presenter
    private lateinit var passwordTextInput: TextInputLayout
    private lateinit var passwordDescriptionTextView: TextView
    private lateinit var passwordConfirmTextInput: TextInputLayout
    private lateinit var passwordConfirmDescriptionTextView: TextView

    companion object {
        const val TOKEN_ARG = "token"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument or a missing key gives an empty token, and the presenter is still
        // created with it.
        val token = arguments?.getString(TOKEN_ARG) ?: ""
        presenter = ActivationAccountResetPasswordPresenter(token, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_account_reset_password, null)

        titleTextView = view.findViewById(R.id.titleTextView)
        descriptionTextView = view.findViewById(R.id.descriptionTextView)
        passwordTextInput = view.findViewById(R.id.passwordTextInput)
        passwordDescriptionTextView = view.findViewById(R.id.passwordDescriptionTextView)
        passwordConfirmTextInput = view.findViewById(R.id.passwordConfirmTextInput)
        passwordConfirmDescriptionTextView = view.findViewById(R.id.passwordConfirmDescriptionTextView)
        button = view.findViewById(R.id.button)
        progressBar = view.findViewById(R.id.progressBar)

        // Every view is bound before init, because init may call back into the display methods;
        // those methods touch lateinit fields and would throw if those fields were still unset.
        presenter.init()

        return view
    }

    override fun onStart() {
        super.onStart()
        registerBackPressedListener()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Listeners are added after super restores the view state, so restoring saved text into
        // the fields does not fire the watchers below.
        initListeners()
    }

    private fun initListeners() {
        button.setOnClickListener {
            // isButtonEnabled comes from the base page, so clicks while it is false reach no one.
            if (isButtonEnabled)
                presenter.buttonClicked()
        }

        passwordTextInput.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only the first field passes its text; the confirm watcher passes nothing and
                // leaves the presenter to read both values through the getters.
                presenter.passwordChanged(s.toString())
            }
        })

        passwordConfirmTextInput.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                presenter.passwordConfirmChanged()
            }
        })
    }

    override fun displayPasswordInputHint(passwordInputHint: String) {
        passwordTextInput.hint = passwordInputHint
    }

    override fun displayPasswordConfirmationInputHint(passwordConfirmationInputHint: String) {
        passwordConfirmTextInput.hint = passwordConfirmationInputHint
    }

    override fun getPasswordInputValue(): String {
        return passwordTextInput.editText?.text.toString()
    }

    override fun getPasswordConfirmationInputValue(): String {
        return passwordConfirmTextInput.editText?.text.toString()
    }

    override fun displayPasswordConfirmMatch(message: String) {
        passwordConfirmDescriptionTextView.setTextColor(Color.GREEN)
        passwordConfirmDescriptionTextView.text = message
    }

    override fun displayPasswordConfirmNotMatch(message: String) {
        // The grey for a mismatch keeps it apart from the green used by
        // displayPasswordConfirmMatch above.
        passwordConfirmDescriptionTextView.setTextColor(Color.parseColor("#FF9B9B9B"))
        passwordConfirmDescriptionTextView.text = message
    }

    override fun displayPasswordDescription(description: String, colorCode: Int) {
        // A strength score can come back after the page was left: nothing to show it on then.
        if (!isAdded) return
        passwordDescriptionTextView.text = description
        // colorCode is treated as a color resource id and resolved through resources, not used as
        // an ARGB value.
        passwordDescriptionTextView.setTextColor(resources.getColor(colorCode))
    }

    override fun showAccountLoginFragment() {
        // The back stack is cleared first, so leaving the login page cannot return to this reset
        // page.
        FragmentHelper.clearFragmentsBackStack(activityFragmentManager)
        val fragment = ActivationAccountLoginFragment()
        showFragment(fragment, "account_login_fragment", false)
    }

    override fun showErrorDialog(title: String, message: String, positiveButtonLabel: String) {
        // The dialog is built only once AppHelper reports the app visible, and it uses whatever
        // activity the fragment has at that moment.
        AppHelper.onActivityVisible(object : AppHelper.OnAppVisibleCallBack {
            override fun onAppVisible(currentFragmentManager: FragmentManager?) {
                AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveButtonLabel) { _, _ -> }
                    .show()
            }
        })
    }

    override fun onBackPressed(): Boolean {
        // When this is the only fragment in the activity's manager, the event list is shown and
        // false is returned; otherwise the base class decides.
        if (hasOnlyOneFragment()) {
            FragmentHelper.displayEventListFragment(activityFragmentManager)
            return false // Not handled
        }

        return super.onBackPressed()
    }

    /**
     * The !! throws if activityFragmentManager is null when back is pressed.
     */
    private fun hasOnlyOneFragment(): Boolean = activityFragmentManager!!.fragments.size == 1

}
