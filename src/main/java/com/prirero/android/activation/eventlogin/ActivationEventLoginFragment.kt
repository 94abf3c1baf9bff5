/*
 * Runs the event-login activation page with email and password fields and an area for policies. UI
 * events go to the presenter, and the presenter answers through the View methods to set hints, add
 * policies, read the inputs, ask about reopening an event or start sync. The presenter is created
 * in onCreate, initialised in onCreateView once the views are bound, and the listeners are
 * attached in onViewStateRestored. Sync is started only when the app is visible and online, and it
 * replaces the back stack and the landing fragment with a SyncFragment.
 */
package com.prirero.android.activation.eventlogin

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.FragmentManager

import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.dialogs.NoInternetDialog
import com.prirero.android.dialogs.YesNoDialog
import com.prirero.android.fragments.sync.SyncFragment
import com.prirero.android.helpers.AppHelper
import com.prirero.android.helpers.FragmentHelper
import com.prirero.android.helpers.NetworkHelper
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.models.ActivationPlus

import java.util.ArrayList

class ActivationEventLoginFragment : ActivationPageFragment(),
    ActivationEventLoginContract.View {
    private lateinit var presenter: ActivationEventLoginContract.Presenter

    private lateinit var prireRoPolicyContainer: LinearLayout
    private lateinit var emailTextInput: TextInputLayout
    private lateinit var passwordTextInput: TextInputLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is created here so it already exists when onCreateView calls
        // presenter.init().
        presenter = ActivationEventLoginPresenter(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = inflater.inflate(R.layout.fragment_event_login_activation, null)

        prireRoPolicyContainer = contentView.findViewById(R.id.prireRoPolicyContainer)
        // titleTextView, descriptionTextView, button and progressBar are not declared in this
        // class; they are assigned here for the inherited page fields.
        titleTextView = contentView.findViewById(R.id.titleTextView)
        descriptionTextView = contentView.findViewById(R.id.descriptionTextView)
        emailTextInput = contentView.findViewById(R.id.emailTextInput)
        passwordTextInput = contentView.findViewById(R.id.passwordTextInput)
        button = contentView.findViewById(R.id.button)
        progressBar = contentView.findViewById(R.id.progressBar)

        // This runs only after every view field is bound, because the presenter may at once call
        // View methods such as displayEmailInputHint that touch them.
        presenter.init()

        return contentView
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // The watchers are added after the saved state is restored, so text restored into the
        // fields does not fire presenter callbacks.
        initListeners()
    }

    private fun initListeners() {
        button.setOnClickListener {
            // While isButtonEnabled is false, clicks are ignored.
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }

        emailTextInput.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // no op
            }

            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                // no op
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Every edit sends the field's full current text, not just the changed part.
                presenter.emailInputValueChanged(charSequence.toString())
            }
        })

        passwordTextInput.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // no op
            }

            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                // no op
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                presenter.passwordInputValueChanged(charSequence.toString())
            }
        })
    }

    override fun displayEmailInputHint(emailInputHint: String) {
        emailTextInput.hint = emailInputHint
    }

    override fun displayPasswordInputHint(passwordInputHint: String) {
        passwordTextInput.hint = passwordInputHint
    }

    override fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>) {
        // Each call adds one more view, so calling this twice shows the policies twice.
        prireRoPolicyContainer.addView(createPrireRoPolicyView(legalRequirements))
    }

    override fun getEmailInputValue(): String {
        return emailTextInput.editText?.text.toString()
    }

    override fun getPasswordInputValue(): String {
        return passwordTextInput.editText?.text.toString()
    }

    override fun onPolicyCheckBoxClicked() {
        presenter.policyCheckBoxClicked()
    }

    override fun activateWithActivationPlus(
        activationCode: String,
        activationPlus: ActivationPlus
    ) {
        val syncFragment = SyncFragment.newInstanceWithActivationPlus(
            activationCode,
            activationPlus
        )
        // The transaction is not run now; it waits until the app reports being visible.
        commitSyncFragmentOnAppVisible(syncFragment)
    }

    private fun commitSyncFragmentOnAppVisible(syncFragment: SyncFragment) {
        AppHelper.onActivityVisible(object :
            AppHelper.OnAppVisibleCallBack {
            // The FragmentManager passed in may be null, so every step below is null-safe.
            override fun onAppVisible(currentFragmentManager: FragmentManager?) {
                // When offline, the no-internet dialog is shown and this sync attempt is dropped,
                // with no retry here.
                if (internetDialogIsShown(currentFragmentManager)) {
                    return
                }
                FragmentHelper.clearFragmentsBackStack(currentFragmentManager)

                val fragmentTransaction = currentFragmentManager?.beginTransaction()

                // The landing fragment is removed in the same transaction that adds the sync
                // fragment, so both changes commit together.
                val landingFragment =
                    currentFragmentManager?.findFragmentByTag("landing_fragment")
                if (landingFragment != null && fragmentTransaction != null) {
                    fragmentTransaction.remove(landingFragment)
                }
                fragmentTransaction?.add(R.id.fullscreen_container, syncFragment, "sync")
                fragmentTransaction?.commit()
            }
        })
    }

    private fun internetDialogIsShown(fragmentManager: FragmentManager?): Boolean {
        if (!NetworkHelper.isOnline()) {
            // With no manager, this returns false even when offline. The caller then goes on, but
            // its null-safe transaction calls do nothing.
            if (fragmentManager == null) return false
            val noInternetDialog = NoInternetDialog()
            noInternetDialog.show(fragmentManager, "no_internet_dialog")
            return true
        }
        return false
    }

    override fun showReopenEventDialog(
        activationCode: String,
        title: String,
        message: String
    ) {
        val yesListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Only the Yes path passes the activation code on to the presenter.
                presenter.yesReopenEventButtonDialogPressed(activationCode)
            }
        }
        val noListener = DialogInterface.OnClickListener { dialog, which ->
            presenter.noReopenEventButtonDialogPressed()
        }

        val dialog = YesNoDialog()
        dialog.showSelf(
            title,
            message,
            yesListener,
            noListener
        )
    }

}
