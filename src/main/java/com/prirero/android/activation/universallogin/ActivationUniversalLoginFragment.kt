/*
 * Shows the brand-entry activation screen, with an image, a branding text field with hint and
 * description, and a continue button with a progress bar. The presenter is built in onCreate.
 * onCreateView then binds the views and calls presenter.init, which fills them through the View
 * methods. The button, text and back-press listeners are attached in onStart and removed in
 * onStop, so they are live only between those calls. Text edits and clicks go to the presenter,
 * which sets button and progress state back through this view.
 */
package com.prirero.android.activation.universallogin

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.activation.landingpage.LandingPageFragment

class ActivationUniversalLoginFragment : ActivationPageFragment(), ActivationUniversalLoginContract.View {

  private lateinit var presenter: ActivationUniversalLoginContract.Presenter

  private lateinit var imageView: ImageView
  private lateinit var brandingTextInput: TextInputLayout
  private lateinit var brandingDescriptionTextView: TextView
  /**
   * Holds the exact watcher added in onStart so onStop can remove it; null while stopped.
   */
  private var brandingWatcher: TextWatcher? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Must be assigned here, before onCreateView calls presenter.init.
    presenter = ActivationUniversalLoginPresenter(this)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view: View? = inflater.inflate(R.layout.fragment_universal_activation, null)

    imageView = view!!.findViewById(R.id.image)
    brandingTextInput = view.findViewById(R.id.brandingTextInput)
    brandingDescriptionTextView = view.findViewById(R.id.brandingDescriptionTextView)

    // These fields come from the base page and are set before presenter.init, which hides the
    // progress bar and disables the button.
    button = view.findViewById(R.id.button)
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
      // Clicks on a disabled button are dropped here. The presenter enables it only for non-blank
      // text.
      if (isButtonEnabled) {
        presenter.buttonClicked()
      }
    }

    val watcher = object : TextWatcher {
      override fun afterTextChanged(editable: Editable) {
      }

      override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        // Runs on every edit, so the button state follows the current text.
        presenter.brandingValueChanged(charSequence.toString())
      }
    }
    brandingWatcher = watcher
    brandingTextInput.editText?.addTextChangedListener(watcher)

    registerBackPressedListener()
  }

  override fun onStop() {
    super.onStop()

    // Pairs with the add in onStart, so a stop and start cycle does not stack duplicate watchers.
    brandingWatcher?.let { brandingTextInput.editText?.removeTextChangedListener(it) }
    brandingWatcher = null
    unregisterBackPressListener()
  }

  private fun unregisterBackPressListener() {
    prireRoActivity.removeBackPressedListener(this)
  }

  override fun displayImage() {
    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_activation_image, null))
    themeHelper.setBackgroundImageFromAsset("splash", imageView)
  }

  override fun displayBrandingInputHint(brandingHint: String) {
    brandingTextInput.hint = brandingHint
  }

  override fun displayBrandingDescription(description: String) {
    brandingDescriptionTextView.text = description
  }

  /**
   * The presenter reads this on a button click and checks it as the branding.
   */
  override fun getBrandingInputValue(): String {
    return brandingTextInput.editText?.text.toString()
  }

  override fun onBackPressed(): Boolean {
    // The presenter clears the stored branding and asks for the landing reload before the base
    // class decides whether the press is consumed.
    presenter.backPressed()

    return super.onBackPressed()
  }

  /**
   * Reloads the landing page only when exactly one back stack entry exists, so the landing page
   * reflects the cleared branding.
   */
  override fun reloadLandingFragment() {
    // Only the landing page is below this one on the back stack
    if (fragmentManager?.backStackEntryCount == 1 && fragmentManager?.getBackStackEntryAt(0) != null) {
      (fragmentManager?.findFragmentByTag("landing_fragment") as LandingPageFragment).reload()
    }
  }
}
