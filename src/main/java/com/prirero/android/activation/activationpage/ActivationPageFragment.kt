/*
 * Shows an activation page whose title, description, button and progress bar are driven by a
 * presenter created in onCreate. The fragment implements the page's view contract and hands user
 * decisions, such as accepted event policies and dialog button presses, back to that presenter.
 * onStart and onStop work as a pair: onStart saves the window's soft input mode and locks phones
 * to portrait, and onStop restores both. Subclasses use the builders here to make tagged text
 * inputs and spinners, and each spinner's adapter is kept in a map under its tag. Most navigation
 * methods add a login page over this one and put it on the back stack, while showEventListFragment
 * clears the back stack and replaces the full-screen container.
 */
package com.prirero.android.activation.activationpage

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.PrireRoActivity
import com.prirero.android.activation.ActivationSpinnerAdapterNew
import com.prirero.android.activation.accountlogin.landing.ActivationAccountLoginLandingFragment
import com.prirero.android.activation.activationlistpage.ActivationListPageFragment
import com.prirero.android.activation.emaillogin.main.ActivationEmailFragment
import com.prirero.android.activation.eventlogin.ActivationEventLoginFragment
import com.prirero.android.activation.publiclogin.ActivationPublicLoginFragment
import com.prirero.android.activation.singlesignon.ActivationSsoFragment
import com.prirero.android.activation.thirdpartylogin.ActivationThirdPartyLoginFragment
import com.prirero.android.activation.universallogin.ActivationUniversalLoginFragment
import com.prirero.android.dialogs.NoInternetDialog
import com.prirero.android.eventlist.EventListFragment
import com.prirero.android.fragments.ActivationWithScanFragment
import com.prirero.android.fragments.CoreFragment
import com.prirero.android.helpers.ActivationHelper
import com.prirero.android.helpers.DeviceHelper
import com.prirero.android.helpers.FragmentHelper
import com.prirero.android.legalrequirements.PrireRoPolicyCreator
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.legalrequirements.dialog.EventPolicyDialog
import com.prirero.android.models.ActivationInfo
import com.prirero.android.models.navdoc.NavDoc
import com.prirero.android.models.navdoc.WebViewNavDoc
import com.prirero.android.utils.ScreenUtils

import timber.log.Timber

open class ActivationPageFragment : CoreFragment(), ActivationPageContract.View, PrireRoPolicyCreator.PrireRoPolicyCheckBoxListener {

    /**
     * Assigned in onCreate, so any contract callback that runs before onCreate would hit an unset
     * lateinit and throw.
     */
    private lateinit var presenter: ActivationPageContract.Presenter

    /**
     * Nothing in this class assigns these views, so a subclass must set them before any display,
     * button or progress method runs; reading an unset lateinit throws.
     */
    protected lateinit var progressBar: ProgressBar
    protected lateinit var descriptionTextView: TextView
    protected lateinit var button: Button
    protected lateinit var titleTextView: TextView
    /**
     * Only enableButton and disableButton change this flag, so subclasses can read it to know
     * whether a tap should act.
     */
    protected var isButtonEnabled = false

    /**
     * Holds the window's mode from before this page changed it; it stays 0 when there is no window
     * to read.
     */
    private var currentSoftInputMode = 0

    /**
     * Keyed by spinner tag; building a second spinner with the same tag replaces the earlier
     * adapter in this map.
     */
    protected var activationSpinnerDataAdapters: HashMap<String, ActivationSpinnerAdapterNew> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ActivationPagePresenter(this)
        presenter.init()
    }

    override fun onStart() {
        super.onStart()
        // Pages are stacked with add() instead of replace, so a clickable root takes taps that
        // would otherwise reach the page underneath.
        view?.isClickable = true
        // The save must come before the set; in the other order the saved value would be this
        // page's own mode, and onStop would restore that instead.
        saveCurrentSoftKeyboardInputMode()
        setSoftKeyboardInputMode()
        enableLockScreenInPortrait()
    }

    private fun saveCurrentSoftKeyboardInputMode() {
        currentSoftInputMode = activity?.window?.attributes?.softInputMode ?: 0
    }

    private fun setSoftKeyboardInputMode() {
        // Keeps the keyboard hidden when the page opens and pans the window instead of resizing it
        // when the keyboard does appear.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
    }

    override fun enableLockScreenInPortrait() {
        // Tablets keep free rotation; only phones are locked to portrait while the page is
        // started.
        if (!mApp.isTablet()) {
            prireRoActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onStop() {
        super.onStop()
        // Undoes what onStart did: it hides the keyboard, unlocks the orientation and puts back
        // the saved input mode.
        DeviceHelper.hideKeyboard(mApp, view)
        disableLockScreenInPortrait()
        restoreSoftInputMode(activity as PrireRoActivity)
    }

    private fun restoreSoftInputMode(prireRoActivity: PrireRoActivity?) {
        prireRoActivity?.window?.setSoftInputMode(currentSoftInputMode)
    }

    override fun disableLockScreenInPortrait() {
        if (!mApp.isTablet()) {
            // Unspecified hands orientation back to the system; it does not restore any value set
            // before onStart.
            prireRoActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun displayTitleText(title: String) {
        titleTextView.text = title
    }

    override fun displayDescriptionText(description: String) {
        descriptionTextView.text = description
    }

    override fun displayButtonText(text: String) {
        button.text = text
    }

    override fun enableButton() {
        isButtonEnabled = true
        // Sets a fresh enabled drawable and tints it with the shared companion colors, so
        // setButtonColor and setButtonFontColor only show after the next enableButton call.
        button.background = mApp.getDrawable(R.drawable.button_enabled)
        button.setTextColor(buttonFontTextColor)
        (button.background).setColorFilter(buttonBackgroundColor, PorterDuff.Mode.SRC_ATOP)
    }

    override fun disableButton() {
        isButtonEnabled = false
        // Only the background changes here; the text color set by enableButton stays as it was.
        button.background = mApp.getDrawable(R.drawable.button_disabled)
    }

    override fun showButton() {
        button.visibility = View.VISIBLE
    }

    override fun hideButton() {
        button.visibility = View.GONE
    }

    override fun setButtonColor(buttonColor: Int) {
        // Writes the companion object, so the new color applies to every instance of this page and
        // to pages created later.
        buttonBackgroundColor = buttonColor
    }

    override fun setButtonFontColor(buttonFontColor: Int) {
        ActivationPageFragment.buttonFontTextColor = buttonFontColor
    }

    override fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    /**
     * Empty by default; a subclass overrides it to react when a policy checkbox changes.
     */
    override fun onPolicyCheckBoxClicked() {
    }

    protected fun createPrireRoPolicyView(legalRequirements: ArrayList<LegalRequirement>): View {
        // This fragment is passed as the checkbox listener, so clicks in the built view arrive at
        // onPolicyCheckBoxClicked.
        val policyCreator = PrireRoPolicyCreator(prireRoActivity, this)
        return policyCreator.createPrireRoPolicyView(legalRequirements, buttonBackgroundColor)
    }

    protected fun createTextInputField(
        fieldType: ActivationInfo.Field.FieldType, tag: String, placeholder: String
    ): TextInputLayout {
        val editText = TextInputEditText(prireRoActivity)
        // The id comes from the tag, so the same tag always gives the same id;
        // createSpinnerInputField does the same, so a spinner and a text field with one tag share
        // an id.
        editText.id = tag.hashCode()
        editText.setSingleLine()
        editText.maxLines = 1
        editText.setTextColor(Color.parseColor("#FF4A4A4A"))
        editText.setHintTextColor(Color.parseColor("#FF9B9B9B"))
        // The placeholder goes through translateBranding before it is shown as the hint.
        editText.hint = ActivationHelper.translateBranding(placeholder)
        // For an unlisted field type only a warning is logged, and the field keeps its default
        // input type.
        when (fieldType) {
            ActivationInfo.Field.FieldType.Textfield -> editText.inputType =
                InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            ActivationInfo.Field.FieldType.Number -> editText.inputType = InputType.TYPE_CLASS_NUMBER
            ActivationInfo.Field.FieldType.Password -> editText.inputType =
                InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
            ActivationInfo.Field.FieldType.Email -> editText.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else -> Timber.w("Unknown field type")
        }
        val inputLayout =
            TextInputLayout(ContextThemeWrapper(activity, R.style.LoginEditText))
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // Margins are 30dp on each side, 50dp on top and none below; pxFromDp converts them to
        // pixels for the screen.
        params.setMargins(
            ScreenUtils.pxFromDp(prireRoActivity, 30),
            ScreenUtils.pxFromDp(prireRoActivity, 50),
            ScreenUtils.pxFromDp(prireRoActivity, 30),
            0
        )
        inputLayout.layoutParams = params
        inputLayout.addView(editText)
        inputLayout.tag = tag
        return inputLayout
    }

    protected fun createSpinnerInputField(
        tag: String, values: List<ActivationInfo.Value>, label: String
    ): View {
        val spinnerLayout = LinearLayout(prireRoActivity)
        spinnerLayout.orientation = LinearLayout.VERTICAL
        // A blank label, such as an empty string or spaces, adds no label view, and only the
        // spinner goes in the column.
        if (label.isNotBlank()) {
            val labelView = TextView(prireRoActivity)
            val labelParams =
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    setMargins(
                        ScreenUtils.pxFromDp(prireRoActivity, 35),
                        ScreenUtils.pxFromDp(prireRoActivity, 30),
                        ScreenUtils.pxFromDp(prireRoActivity, 35),
                        ScreenUtils.pxFromDp(prireRoActivity, 0)
                    )
                }
            labelView.layoutParams = labelParams
            labelView.setTextColor(prireRoActivity.resources.getColor(R.color.gray_dark))
            labelView.text = label
            spinnerLayout.addView(labelView)
        }
        val spinner = Spinner(prireRoActivity)
        spinner.id = tag.hashCode()
        spinner.tag = tag
        val dataAdapter = ActivationSpinnerAdapterNew(prireRoActivity, values)
        // Registered before it is returned so a subclass can look up the adapter by tag and read
        // the selected value.
        activationSpinnerDataAdapters[tag] = dataAdapter
        spinner.adapter = dataAdapter
        val spinnerParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // With a label, the spinner sits 15dp under it; the label itself has a 30dp top margin.
        // Without a label, the spinner gets the same 50dp top margin as a text input, so the
        // spacing stays even.
        if (label.isNotBlank()) {
            spinnerParams.setMargins(
                ScreenUtils.pxFromDp(prireRoActivity, 30),
                ScreenUtils.pxFromDp(prireRoActivity, 15),
                ScreenUtils.pxFromDp(prireRoActivity, 30),
                0
            )
        } else {
            spinnerParams.setMargins(
                ScreenUtils.pxFromDp(prireRoActivity, 30),
                ScreenUtils.pxFromDp(prireRoActivity, 50),
                ScreenUtils.pxFromDp(prireRoActivity, 30),
                0
            )
        }
        spinner.layoutParams = spinnerParams
        spinnerLayout.addView(spinner)
        return spinnerLayout
    }

    override fun showFragment(fragment: Fragment, fragmentTag: String, addToBackStack: Boolean) {
        // With no fragment manager, for example when not attached, nothing is shown and no error
        // is raised.
        fragmentManager?.let { fm ->
            val transaction = fm.beginTransaction().setCustomAnimations(
                R.anim.slide_in_left, R.anim.slide_out_left
            ).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(
                R.id.sync_container, fragment, fragmentTag
            )
            // The back stack entry is named after the fragment tag, so pressing back removes the
            // added page and this one shows again.
            if (addToBackStack) {
                transaction.addToBackStack(fragmentTag).commit()
            } else {
                transaction.commit()
            }
        }
    }

    override fun showToastMessage(message: String?) {
        // A null message shows nothing. An empty string still shows an empty toast.
        // A late presenter callback on a page no longer shown is ignored (no activity to show it in).
        if (!isAdded) return
        message?.let {
            Toast.makeText(prireRoActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each show method builds a new fragment on every call, so calling it twice adds two pages
     * under the same tag.
     */
    override fun showActivationPublicLoginFragment() {
        val activationPublicLoginFragment = ActivationPublicLoginFragment()
        showFragment(activationPublicLoginFragment,
            "public_login", true)
    }

    override fun showActivationEmailLoginFragment() {
        val activationEmailLoginFragment = ActivationEmailFragment()
        showFragment(activationEmailLoginFragment,
            "email_login_fragment", true)
    }

    override fun showActivationThirdPartyLoginFragment() {
        val activationThirdPartyLoginFragment = ActivationThirdPartyLoginFragment()
        showFragment(activationThirdPartyLoginFragment,
            "third_party_login", true)
    }

    override fun showActivationSsoFragment() {
        val activationSsoFragment = ActivationSsoFragment()
        showFragment(activationSsoFragment,
            "sso_login_fragment", true)
    }

    override fun showActivationEventLoginFragment() {
        val activationEventLoginFragment = ActivationEventLoginFragment()
        showFragment(activationEventLoginFragment,
            "event_login_fragment", true)
    }

    override fun showActivationAccountLoginLandingFragment() {
        val landingFragment = ActivationAccountLoginLandingFragment()
        showFragment(landingFragment,
            "account_login_landing_fragment", true)
    }

    override fun showActivationUniversalLoginFragment() {
        val universalLoginFragment = ActivationUniversalLoginFragment()
        showFragment(universalLoginFragment,
            "universal_login_fragment", true)
    }

    override fun showActivationWithScanFragment() {
        val activationWithScanFragment = ActivationWithScanFragment()
        // The same nav doc object is given to the scan page both directly and through its
        // arguments.
        val navDoc = WebViewNavDoc()
        activationWithScanFragment.apply {
            setNavDoc(navDoc)
            setArgumentsNavDoc(navDoc)
        }
        showFragment(activationWithScanFragment,
            "scan_qrcode", true)
    }

    override fun showActivationListPageFragment() {
        val activationListPageFragment = ActivationListPageFragment()
        showFragment(activationListPageFragment,
            "activation_list_page_fragment", true)
    }

    override fun showEventPolicyDialog(
        activationCode: String,
        legalRequirements: ArrayList<LegalRequirement>
    ) {
        // The listener keeps activationCode, so the presenter gets the code that started the
        // dialog once every policy is accepted.
        val eventPolicyDialog =
            EventPolicyDialog.newInstance(object : EventPolicyDialog.PolicyDialogListener {
                override fun onAllPoliciesAccepted() {
                    presenter.eventPoliciesAccepted(activationCode)
                }
            })
        // The requirements go in the dialog's arguments under "legal_requirements", where the
        // dialog can read them back.
        eventPolicyDialog.arguments = Bundle().apply {
            putSerializable(
                "legal_requirements",
                legalRequirements
            )
        }
        // The dialog is built before this check, but it is only shown when a fragment manager
        // exists.
        if (fragmentManager == null) return
        eventPolicyDialog.show(fragmentManager as FragmentManager, "event_policy_dialog")
    }

    override fun showEventListFragment(email: String) {
        // Uses the activity-level manager rather than this fragment's own, and clears its whole
        // back stack before the event list is shown.
        activityFragmentManager?.let { fm ->
            FragmentHelper.clearFragmentsBackStack(fm)
            val fragment = EventListFragment()
            val bundle = Bundle()
            // The email is passed to the event list under "new_account".
            bundle.putString("new_account", email)
            fragment.arguments = bundle
            // The three named fragments are removed in the same transaction as the replace, so a
            // single commit applies all of these changes together.
            fm.beginTransaction().apply {
                fm.findFragmentByTag("landing_fragment")?.let { remove(it) }
                fm.findFragmentByTag("account_login_reset_fragment")?.let { remove(it) }
                fm.findFragmentByTag("account_login_fragment")?.let { remove(it) }
            }.replace(
                R.id.fullscreen_container, fragment, "events"
            ).commit()
        }
    }

    override fun showDialog(
        title: String, message: String, positiveButtonLabel: String, negativeButtonLabel: String
    ) {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(prireRoActivity)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        // An empty label leaves that button out; with both labels empty, the dialog has no
        // buttons.
        if (positiveButtonLabel.isNotEmpty()) {
            alertDialogBuilder.setPositiveButton(
                positiveButtonLabel
            ) { _, _ -> presenter.onDialogPositiveButtonPressed() }
        }
        if (negativeButtonLabel.isNotEmpty()) {
            alertDialogBuilder.setNegativeButton(
                negativeButtonLabel
            ) { _, _ -> presenter.onDialogPositiveButtonPressed() }
        }
        alertDialogBuilder.show()
    }

    override fun showNoInternetDialog() {
        // Without a fragment manager the dialog is skipped silently.
        if (fragmentManager == null) return
        NoInternetDialog().show(fragmentManager as FragmentManager, "no_internet_dialog")
    }

    companion object {
        /**
         * Default colors, used until setButtonColor or setButtonFontColor replace them; they are
         * shared by all instances for the life of the process.
         */
        var buttonBackgroundColor = Color.parseColor("#FFFB4F15")
        var buttonFontTextColor = Color.parseColor("#FFFFFF")
    }
}
