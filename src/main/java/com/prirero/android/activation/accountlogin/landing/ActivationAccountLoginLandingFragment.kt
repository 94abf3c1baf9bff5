/*
 * Shows the landing page of the account-login activation flow, where the user picks between an
 * email link and manual login. The fragment looks up its widgets, has the presenter fill in their
 * text, and forwards clicks back to the presenter. The presenter then calls back to open the next
 * page. The presenter is made in onCreate and init runs in onCreateView. Listeners are attached in
 * onStart. One exit opens the email page with the presenter's bundle, the other opens the manual
 * login page.
 */
package com.prirero.android.activation.accountlogin.landing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prirero.android.R
import com.prirero.android.activation.accountlogin.login.ActivationAccountLoginFragment
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.activation.emaillogin.main.ActivationEmailFragment

class ActivationAccountLoginLandingFragment: ActivationPageFragment(), ActivationAccountLoginLandingContract.View {


	private lateinit var presenter: ActivationAccountLoginLandingContract.Presenter

	private lateinit var loginManuallyTextView : TextView

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The presenter must exist before onCreateView, which calls init on it.
		presenter = ActivationAccountLoginLandingPresenter(this)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_account_login_activation_landing, null)

		titleTextView = view.findViewById(R.id.title)
		descriptionTextView = view.findViewById(R.id.description)
		loginManuallyTextView = view.findViewById(R.id.loginManually)
		button = view.findViewById(R.id.button)

		// init has to come after the lookups above because it writes title, description, button
		// and link text into these lateinit fields; calling it earlier would throw on
		// uninitialised properties.
		presenter.init()

		return view
	}

	override fun onStart() {
		super.onStart()
		// This runs on every start, and setOnClickListener replaces any earlier listener, so
		// restarting the fragment never stacks duplicate handlers.
		initListeners()
	}

	private fun initListeners() {
		button.setOnClickListener { presenter.buttonClicked() }

		loginManuallyTextView.setOnClickListener { presenter.loginManuallyClicked() }

	}

	override fun displayLoginManuallyText(text: String) {
		loginManuallyTextView.text = text
	}

	override fun showActivationEmailFragment(bundle: Bundle) {
		val activationEmailFragment = ActivationEmailFragment()
		activationEmailFragment.arguments = bundle

		showFragment(activationEmailFragment, "email_login_fragment", true)
	}

	override fun showActivationAccountLoginFragment() {
		val activationAccountLoginFragment = ActivationAccountLoginFragment()

		showFragment(activationAccountLoginFragment, "account_login_fragment", true)
	}

}
