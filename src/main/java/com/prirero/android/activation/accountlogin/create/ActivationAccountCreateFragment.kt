/*
 * Runs the activation page where the user sets a password, confirms it and accepts policies,
 * acting as the View half of ActivationAccountCreateContract. onCreate builds the presenter from
 * the app scheme id and the email passed in arguments. onCreateView binds the views and then calls
 * presenter.init(), so the views must be bound before the presenter calls back. Listeners attached
 * in onViewStateRestored forward button taps and every text change to the presenter. The presenter
 * drives the screen back through the display and show methods: hints, match messages, strength
 * text, policies, error dialogs and the move to the success page.
 */
package com.prirero.android.activation.accountlogin.create

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.activation.emaillogin.success.ActivationEmailSuccessFragment
import com.prirero.android.fragments.CoreFragment
import com.prirero.android.helpers.AppHelper
import com.prirero.android.legalrequirements.data.LegalRequirement
import java.util.ArrayList

class ActivationAccountCreateFragment : ActivationPageFragment(), ActivationAccountCreateContract.View {

    private lateinit var prireRoPolicyContainer: LinearLayout
    private lateinit var passwordTextInput: TextInputLayout
    private lateinit var passwordDescriptionTextView: TextView
    private lateinit var passwordConfirmTextInput: TextInputLayout
    private lateinit var passwordConfirmDescriptionTextView: TextView
    private lateinit var presenter: ActivationAccountCreateContract.Presenter

    companion object {
        /**
         * Arguments key for the user's email; onCreate falls back to an empty string when it is
         * absent.
         */
        const val USER_EMAIL_ARG = "user_email"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key both yield "", so the presenter always gets a
        // non-null email.
        val userEmail = arguments?.getString(USER_EMAIL_ARG) ?: ""
        val appSchemeId = mApp.appSchemeId
        // The presenter must exist before onCreateView, which calls presenter.init().
        presenter = ActivationAccountCreatePresenter(appSchemeId, userEmail, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the view is returned unattached for the fragment to add.
        val fragmentView = inflater.inflate(R.layout.fragment_account_login_creation, null)
        prireRoPolicyContainer = fragmentView.findViewById(R.id.prireRoPolicyContainer)
        passwordTextInput = fragmentView.findViewById(R.id.passwordTextInput)
        passwordDescriptionTextView = fragmentView.findViewById(R.id.passwordDescriptionTextView)
        passwordConfirmTextInput = fragmentView.findViewById(R.id.passwordConfirmTextInput)
        passwordConfirmDescriptionTextView = fragmentView.findViewById(R.id.passwordConfirmDescriptionTextView)
        button = fragmentView.findViewById(R.id.button)
        progressBar = fragmentView.findViewById(R.id.progressBar)

        // init runs after all lookups above, so callbacks such as displayPasswordInputHint find
        // the lateinit views set; calling it earlier would throw
        // UninitializedPropertyAccessException.
        presenter.init()
        return fragmentView
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Attached after view state is restored, so text the framework restores into the fields
        // does not pass through the watchers below.
        initListeners()
    }

    private fun initListeners() {
        // Taps are forwarded only while isButtonEnabled is true; the button itself stays
        // clickable.
        button.setOnClickListener {
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }

        // Each change sends the field's whole current text, e.g. typing "ab" sends "a" and then
        // "ab".
        passwordTextInput?.editText?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                presenter.passwordChanged(s.toString())
            }
        })

        // The confirmation field reports to its own presenter method in the same per-change way.
        passwordConfirmTextInput?.editText?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                presenter.passwordConfirmChanged(s.toString())
            }
        })
    }

    /**
     * Each call appends another policy view and keeps earlier ones, so a second call shows the
     * policies twice.
     */
    override fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>) {
        val policyView = createPrireRoPolicyView(legalRequirements)
        prireRoPolicyContainer.addView(policyView)
    }

    /**
     * This view only relays the click; the presenter decides what follows.
     */
    override fun onPolicyCheckBoxClicked() {
        presenter.policyCheckBoxClicked()
    }

    override fun displayPasswordInputHint(passwordInputHint: String) {
        passwordTextInput.hint = passwordInputHint
    }

    override fun displayPasswordConfirmationInputHint(passwordConfirmationInputHint: String) {
        passwordConfirmTextInput.hint = passwordConfirmationInputHint
    }

    /**
     * The presenter's bundle becomes the success fragment's arguments unchanged.
     */
    override fun showActivationSuccess(bundle: Bundle) {
        val emailLoginSuccessFragment = ActivationEmailSuccessFragment()
        emailLoginSuccessFragment.arguments = bundle

        showFragment(emailLoginSuccessFragment,
                "email_login_success_fragment", true)
    }

    /**
     * If the TextInputLayout has no EditText, the safe call yields null and toString returns the
     * string "null", not "".
     */
    override fun getPasswordInputValue(): String {
        return passwordTextInput.editText?.text.toString()
    }

    override fun getPasswordConfirmationInputValue(): String {
        return passwordConfirmTextInput.editText?.text.toString()
    }

    override fun displayPasswordConfirmMatch(message: String) {
        // A match is shown in Color.GREEN; the not-match method below uses an opaque grey instead.
        passwordConfirmDescriptionTextView.setTextColor(Color.GREEN)
        passwordConfirmDescriptionTextView.text = message
    }

    override fun displayPasswordConfirmNotMatch(message: String) {
        passwordConfirmDescriptionTextView.setTextColor(Color.parseColor("#FF9B9B9B"))
        passwordConfirmDescriptionTextView.text = message
    }

    override fun displayPasswordDescription(description: String, colorCode: Int) {
        // A strength score can come back after the page was left: nothing to show it on then.
        if (!isAdded) return
        passwordDescriptionTextView.text = description
        // colorCode must be a color resource id, since it is resolved through resources.getColor.
        passwordDescriptionTextView.setTextColor(resources.getColor(colorCode))
    }

    override fun showErrorDialog(title: String, message: String, labelPositiveButton: String) {
        // The dialog is built inside AppHelper's onAppVisible callback, so activity is read when
        // that callback fires, not when showErrorDialog is called.
        AppHelper.onActivityVisible(object: AppHelper.OnAppVisibleCallBack {
            override fun onAppVisible(currentFragmentManager: FragmentManager?) {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(labelPositiveButton, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                        .show()
            }
        })
    }

}
