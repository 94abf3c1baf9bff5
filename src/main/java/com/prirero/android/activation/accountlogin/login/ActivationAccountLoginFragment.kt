/*
 * Runs the manual account-login page, where the user types an email and the presenter decides what
 * follows. The fragment forwards text changes, button taps, policy checkbox taps and the dialog's
 * No answer to the presenter. The presenter calls back to show an error, open the password page
 * for an existing account, open the create page for a new one, ask via a yes/no dialog, or start
 * sync with an activation code. The presenter is made in onCreate with the app's scheme id and
 * initialised after the view lookups. Listeners are attached in onViewStateRestored, and the
 * current email is pushed again in onResume.
 */
package com.prirero.android.activation.accountlogin.login

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.activation.accountlogin.create.ActivationAccountCreateFragment
import com.prirero.android.activation.accountlogin.password.ActivationAccountPasswordFragment
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.dialogs.YesNoDialog
import com.prirero.android.fragments.CoreFragment
import com.prirero.android.fragments.sync.SyncFragment
import com.prirero.android.fragments.sync.data.SyncParams
import com.prirero.android.legalrequirements.data.LegalRequirement

class ActivationAccountLoginFragment: ActivationPageFragment(), ActivationAccountLoginContract.View {

	private lateinit var emailTextInput: TextInputLayout
	private lateinit var prireRoPolicyContainer : LinearLayout

	private lateinit var presenter: ActivationAccountLoginContract.Presenter

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The scheme id comes from the shared CoreFragment.mApp at creation time.
		presenter = ActivationAccountLoginPresenter(CoreFragment.mApp.appSchemeId, this)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_account_login_manual_activation, null)

		emailTextInput = view.findViewById(R.id.emailTextInput)
		prireRoPolicyContainer = view.findViewById(R.id.prireRoPolicyContainer)
		button = view.findViewById(R.id.button)
		progressBar = view.findViewById(R.id.progressBar)

		// Runs after all four lookups, so any display call the presenter makes during init finds
		// its widgets set.
		presenter.init()

		return view
	}

	override fun onViewStateRestored(savedInstanceState: Bundle?) {
		super.onViewStateRestored(savedInstanceState)
		// This is called after onCreateView for each created view, so the listeners attach to the
		// widgets just looked up.
		initListeners()
	}

	/**
	 * Text restored into the field before the watcher is attached fires no callback, so the
	 * current value is pushed here to keep the presenter in step.
	 */
	override fun onResume() {
		super.onResume()
		presenter.emailInputValueChanged(getEmailInputValue())
	}

	private fun initListeners() {
		button.setOnClickListener {
			// The button stays clickable even when disabled; taps are dropped here unless the base
			// class's isButtonEnabled flag is set.
			if (isButtonEnabled) {
				presenter.buttonClicked()
			}
		}

		emailTextInput.editText?.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable) {}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				// Every edit sends the whole current text, not just the changed span, so the
				// presenter always validates the full value.
				presenter.emailInputValueChanged(s.toString())
			}
		})
	}

	override fun getEmailInputValue(): String = emailTextInput.editText?.text.toString()

	override fun displayEmailInputHint(emailInputHint: String) {
		emailTextInput.hint = emailInputHint
	}

	override fun showErrorOnEmailInputField(errorMessage: String) {
		emailTextInput.isErrorEnabled = true
		emailTextInput.error = errorMessage
	}

	override fun showExistingAccount(email: String) {
		val activationAccountPasswordFragment = ActivationAccountPasswordFragment()

		val bundle = Bundle()
		// Both account pages receive the typed email under the same "user_email" key.
		bundle.putString("user_email", email)
		activationAccountPasswordFragment.arguments = bundle

		showFragment(activationAccountPasswordFragment, "account_password_fragment", true)
	}

	override fun showNewAccount(email: String) {
		val activationAccountCreateFragment = ActivationAccountCreateFragment()

		val bundle = Bundle()
		bundle.putString("user_email", email)
		activationAccountCreateFragment.arguments = bundle

		showFragment(activationAccountCreateFragment, "account_login_creation_fragment", true)
	}

	override fun showReopenEventDialog(activationCode: String, title: String, message: String) {
		// Yes activates directly from the fragment with the given code; only No goes back through
		// the presenter.
		val yesListener = DialogInterface.OnClickListener { _, _ ->  activateWithActivationCode(activationCode)}
		val noListener = DialogInterface.OnClickListener { _, _ ->  presenter.noButtonDialogClicked()}

		YesNoDialog().showSelf(title, message, yesListener, noListener)
	}

	override fun activateWithActivationCode(activationCode: String) {
		// The sync parameters mark this start as neither opened from the event list nor an
		// invitation.
		SyncFragment.startSyncFragmentWithActCode(
				activationCode,
				SyncParams.openedFromEventList(false).isAnInvitation(false))
	}

	override fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>) {

		// Each call adds one more policy view to the container; nothing already there is removed
		// first.
		val policyView = createPrireRoPolicyView(legalRequirements)

		prireRoPolicyContainer.addView(policyView)

	}

	override fun onPolicyCheckBoxClicked() {
		// The fragment keeps no checkbox state of its own; the click is only passed on.
		presenter.policyCheckBoxClicked()
	}

}
