/*
 * Shows the third-party login activation page, whose form fields the presenter adds at runtime.
 * Each field is tagged with its id, and the presenter later uses that id to read the field's value
 * or to set and clear its error. As on the other pages, onCreate builds the presenter and init
 * runs only after the views are bound. The presenter then calls one of three outcomes:
 * showActivationError shows an error dialog, installEvent starts a sync for an activation code,
 * and openEventList opens the event list for an account. The dialog and the event list wait until
 * AppHelper reports the app visible.
 */
package com.prirero.android.activation.thirdpartylogin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.eventlist.EventListFragment
import com.prirero.android.fragments.sync.SyncFragment
import com.prirero.android.fragments.sync.data.SyncParams
import com.prirero.android.helpers.AppHelper
import com.prirero.android.helpers.FragmentHelper
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.models.ActivationInfo
import com.prirero.android.utils.ImprovedDialogUtils

class ActivationThirdPartyLoginFragment : ActivationPageFragment(), ActivationThirdPartyLoginContract.View {

    private lateinit var presenter: ActivationThirdPartyLoginContract.Presenter
    private lateinit var formContainer: LinearLayout
    private lateinit var prireRoPolicyContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ActivationThirdPartyLoginPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_third_party_login_activation, null)

        with(rootView) {
            formContainer = findViewById(R.id.formContainer)
            prireRoPolicyContainer = findViewById(R.id.prireRoPolicyContainer)

            // The button here is the layout's continueButton, and this page also binds the
            // progressBar, which the SSO page does not.
            button = findViewById(R.id.continueButton)
            titleTextView = findViewById(R.id.title)
            descriptionTextView = findViewById(R.id.description)
            progressBar = findViewById(R.id.progressBar)
        }

        presenter.init()
        return rootView
    }

    override fun onStart() {
        super.onStart()

        initListeners()
    }

    private fun initListeners() {
        button.setOnClickListener {
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }
    }

    override fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>) {
        val prireRoPolicyLayout = createPrireRoPolicyView(legalRequirements)
        prireRoPolicyContainer.addView(prireRoPolicyLayout)
    }

    override fun onPolicyCheckBoxClicked() {
        presenter.policyCheckBoxClicked()
    }

    override fun addTextInputField(fieldType: ActivationInfo.Field.FieldType, id: String, placeholder: String) {
        val view = createTextInputField(fieldType, id, placeholder)
        formContainer.addView(view)
    }

    override fun addSpinnerInputField(id: String, values: List<ActivationInfo.Value>, label: String) {
        val spinner = createSpinnerInputField(id, values, label)
        formContainer.addView(spinner)
    }

    /**
     * A missing tag or an unexpected view type gives "". For a spinner the value is the identifier
     * of the selected item, taken from the adapter stored under the same id in
     * activationSpinnerDataAdapters. It is "" when that adapter or the identifier is missing.
     */
    override fun getValueFromViewWithTag(id: String): String {
        val view = formContainer.findViewWithTag<View>(id)
        with(view) {
            return when (this) {
                is TextInputLayout -> editText?.text.toString()
                is Spinner -> activationSpinnerDataAdapters[id]?.let { adapter ->
                    adapter.getItem(selectedItemPosition)?.identifier
                } ?: ""
                else -> ""
            }
        }
    }

    override fun showErrorOnTextInputFieldWithTag(id: String, errorMessage: String) {
        // Both calls use safe calls, so an id with no matching TextInputLayout changes nothing.
        formContainer.findViewWithTag<TextInputLayout>(id)?.isErrorEnabled = true
        formContainer.findViewWithTag<TextInputLayout>(id)?.error = errorMessage
    }

    /**
     * The error text is reset to "" as well as disabled, so an old message does not return when
     * the error is enabled again.
     */
    override fun clearErrorOnTextInputFieldWithId(id: String) {
        formContainer.findViewWithTag<TextInputLayout>(id)?.isErrorEnabled = false
        formContainer.findViewWithTag<TextInputLayout>(id)?.error = ""
    }

    override fun showActivationError(errorCode: Int) {
        // The dialog is deferred until the app is visible, and it is skipped when the fragment's
        // context is not a FragmentActivity, such as when it has no context.
        AppHelper.onActivityVisible(AppHelper.OnAppVisibleCallBack {
            (context as? FragmentActivity)?.let { activity ->
                ImprovedDialogUtils.showLongeventErrorMessage(
                        mApp.translationTable,
                        resources,
                        activity,
                        errorCode,
                        null,
                        null
                )
            }
        })
    }

    override fun installEvent(activationCode: String) {
        // The back stack is cleared before the sync starts, so the sync screen is not stacked over
        // the activation pages.
        FragmentHelper.clearFragmentsBackStack(getPrireRoActivity().supportFragmentManager)

        // Remove the active event from the application
        PrireRoApplication.getInstance().setActiveEvent(null)
        // The sync is flagged as an invitation opened from the event list.
        SyncFragment.startSyncFragmentWithActCode(activationCode, SyncParams.isAnInvitation(true).openedFromEventList(true))
    }

    override fun openEventList(account: String?) {
        AppHelper.onActivityVisible(object : AppHelper.OnAppVisibleCallBack {
            override fun onAppVisible(currentFragmentManager: FragmentManager?) {
                // A null account does nothing, and the user stays on this page.
                if (account != null) {
                    FragmentHelper.clearFragmentsBackStack(currentFragmentManager)

                    val fragment = EventListFragment()
                    val bundle = Bundle()
                    // The event list reads the account under the "new_account" key.
                    bundle.putString("new_account", account)
                    fragment.arguments = bundle

                    // The fragment is added, not replaced, into fullscreen_container under the tag
                    // "events", after the back stack above has been cleared.
                    currentFragmentManager!!.beginTransaction().apply {
                        add(R.id.fullscreen_container, fragment, "events")
                    }.commit()
                }
            }
        })
    }
}
