/*
 * Runs the landing screen of the activation flow as the passive view of a presenter. The presenter
 * is made in onCreate, and init is called once onCreateView has bound every view. Through the
 * contract it then pushes footer labels, visibility flags, images and the scan icon back into this
 * fragment. User taps on the button, the footers, the universal label and the scan icon go back to
 * the presenter, which may answer by asking for a mail chooser or a Custom Tab. Listeners are
 * attached in each onStart and the Rx subscriptions are cleared in onStop, so taps are only
 * handled while the screen is started.
 */
package com.prirero.android.activation.landingpage

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent

import com.jakewharton.rxbinding2.view.RxView
import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.helpers.ActivationHelper
import com.prirero.android.helpers.MustacheHelper
import com.prirero.android.models.ActivationInfo
import com.prirero.android.reporting.ReportingUtils
import com.prirero.android.utils.ActivationRenderValues

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

class LandingPageFragment : ActivationPageFragment(), LandingPageContract.View {

    companion object {
        /**
         * Shared by the open breadcrumb in onStart and the close breadcrumb in onDestroy, so both
         * events carry the same screen name.
         */
        private const val BREAD_CRUMB_NAME = "log-in"
        private const val HTTP_PREFIX = "http://"
        private const val HTTPS_PREFIX = "https://"
    }

    /**
     * Set in onCreate, which runs before onCreateView calls init on it.
     */
    private lateinit var presenter: LandingPageContract.Presenter

    private lateinit var backgroundImageView: ImageView
    private lateinit var universalDescriptionTextView: TextView
    private lateinit var defaultAppImage: ImageView
    private lateinit var universalImage: ImageView
    private lateinit var scanIconImageView: ImageView
    private lateinit var leftFooterTextView: TextView
    private lateinit var centerFooterTextView: TextView
    private lateinit var rightFooterTextView: TextView
    private var placeFooterInCenter = false
    /**
     * Holds the four debounced click subscriptions. clear() in onStop disposes them but leaves the
     * container usable, so the next onStart can add new ones.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = LandingPagePresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_landing_page, null)

        backgroundImageView = layout.findViewById(R.id.backgroundImage)
        universalImage = layout.findViewById(R.id.universalImage)
        defaultAppImage = layout.findViewById(R.id.defaultAppImage)
        scanIconImageView = layout.findViewById(R.id.scanIconImage)
        // These four fields are inherited from ActivationPageFragment rather than declared here.
        titleTextView = layout.findViewById(R.id.titleTextView)
        descriptionTextView = layout.findViewById(R.id.descriptionTextView)
        button = layout.findViewById(R.id.button)
        universalDescriptionTextView = layout.findViewById(R.id.universalDescriptionTextView)
        progressBar = layout.findViewById(R.id.progressBar)
        leftFooterTextView = layout.findViewById(R.id.left_footer)
        centerFooterTextView = layout.findViewById(R.id.center_footer)
        rightFooterTextView = layout.findViewById(R.id.right_footer)

        // Must come after every findViewById, because the presenter calls setters that touch these
        // lateinit fields. Reading one before it is assigned throws
        // UninitializedPropertyAccessException.
        presenter.init()
        return layout
    }

    override fun reload() {
        // Re-running init makes the presenter push all labels and visibility states again onto the
        // existing views.
        presenter.init()
    }

    override fun onStart() {
        super.onStart()
        ReportingUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME)
        // Runs on every start because onStop clears the subscriptions. Plain click listeners are
        // simply replaced each time.
        initListeners()
    }

    override fun onStop() {
        super.onStop()
        disposables.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        ReportingUtils.leaveCloseScreenBreadcrumb(BREAD_CRUMB_NAME)
    }

    @SuppressLint("CheckResult")
    private fun initListeners() {
        button.setOnClickListener {
            // Taps are swallowed while the inherited enabled flag is false, even though the view
            // itself still receives them.
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }
        // debounce only emits after 500 ms with no further tap, so three quick taps produce one
        // call, half a second after the last. debounce moves emissions off the main thread, which
        // is why observeOn returns to it before views and the presenter are touched.
        disposables.add(RxView.clicks(leftFooterTextView)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // A footer whose label was set to null, empty or whitespace does nothing when
                // tapped.
                if (leftFooterTextView.text.isNotBlank()) {
                    presenter.leftFooterClicked()
                }
            })
        disposables.add(RxView.clicks(centerFooterTextView)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (centerFooterTextView.text.isNotBlank()) {
                    presenter.centerFooterClicked()
                }
            })
        disposables.add(RxView.clicks(rightFooterTextView)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (rightFooterTextView.text.isNotBlank()) {
                    presenter.rightFooterClicked()
                }
            })
        disposables.add(RxView.clicks(universalDescriptionTextView)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Unlike the footers, this tap has no blank-text check.
                presenter.universalAppLabelClicked()
            })
        // The scan icon is not debounced, so every tap reaches the presenter.
        scanIconImageView.setOnClickListener {
            presenter.scanIconClicked()
        }
    }

    override fun setLeftFooterLabel(text: String?) {
        leftFooterTextView.text = text
    }

    override fun setCenterFooterLabel(text: String?) {
        centerFooterTextView.text = text
    }

    override fun setRightFooterLabel(text: String?) {
        rightFooterTextView.text = text
    }

    override fun placeFooterInCenter() {
        placeFooterInCenter = true
    }

    override fun showUniversalAppLabel() {
        universalDescriptionTextView.visibility = View.VISIBLE
    }

    override fun hideUniversalAppLabel() {
        universalDescriptionTextView.visibility = View.GONE
    }

    override fun showFossLibraryLabel() {
        centerFooterTextView.visibility = View.VISIBLE
    }

    override fun hideFossLibraryLabel() {
        centerFooterTextView.visibility = View.GONE
    }

    override fun setUniversalAppLabel(label: String) {
        universalDescriptionTextView.text = label
    }

    override fun createMailIntent(footer: ActivationInfo.Footer) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        // EXTRA_EMAIL expects a String array, so the single address is wrapped. The subject
        // becomes the translated subject plus the branding in parentheses, for example "Help"
        // becomes "Help (Brand)".
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(footer.email))
        intent.putExtra(Intent.EXTRA_SUBJECT, ActivationHelper.translateBranding(footer.subject) + " (" + mApp.appBranding + ")")
        intent.putExtra(Intent.EXTRA_TEXT, ActivationHelper.translateBranding(footer.body))
        startActivityForResult(Intent.createChooser(intent, null), 27083)
    }

    override fun createCustomTabsIntent(footer: ActivationInfo.Footer) {
        // The footer URL is a Mustache template rendered with ActivationRenderValues before the
        // scheme check.
        var url = MustacheHelper.execute(footer.url, ActivationRenderValues())
        url = checkUrlIsStartingWithHttp(url)

        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build()
        customTabsIntent.intent.data = Uri.parse(url)
        // Launched from the activity, so any result goes there, whereas the mail chooser is
        // started from this fragment.
        prireRoActivity.startActivityForResult(customTabsIntent.intent, 27083)
    }

    private fun checkUrlIsStartingWithHttp(url: String): String {
        return if (url.startsWith(HTTP_PREFIX) || url.startsWith(HTTPS_PREFIX)) {
            url
        } else {
            "$HTTP_PREFIX$url"
        }
    }

    override fun showUniversalAppImage() {
        // resources and the animation context need an attached fragment, and resources throws
        // IllegalStateException when it is detached. If the fragment is not added, the call does
        // nothing.
        if (isAdded) {
            universalImage.visibility = View.VISIBLE
            backgroundImageView.visibility = View.VISIBLE
            defaultAppImage.visibility = View.GONE
            backgroundImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_nuvolette, null))
            universalImage.setImageDrawable(resources.getDrawable(R.drawable.app_launcher_prirero, null))

            val fadeIn = AnimationUtils.loadAnimation(prireRoActivity, R.anim.fade_in)
            universalImage.startAnimation(fadeIn)
        }
    }

    override fun themeUniversalAppImageBackgroundColor() {
        // SRC_IN keeps the drawable's alpha shape but replaces its colours with the inherited
        // button background colour.
        backgroundImageView.setColorFilter(buttonBackgroundColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Mirrors showUniversalAppImage: it hides the universal and background images and fades in the
     * default image, under the same attachment guard.
     */
    override fun showDefaultAppImage() {
        if (isAdded) {
            universalImage.visibility = View.GONE
            backgroundImageView.visibility = View.GONE
            defaultAppImage.visibility = View.VISIBLE
            defaultAppImage.setImageDrawable(resources.getDrawable(R.drawable.ic_activation_image, null))
            themeHelper
                .setBackgroundImageFromAsset("splash", defaultAppImage)

            val fadeIn = AnimationUtils.loadAnimation(prireRoActivity, R.anim.fade_in)
            defaultAppImage.startAnimation(fadeIn)
        }
    }

    override fun showScanIcon() {
        scanIconImageView.visibility = View.VISIBLE
    }

    override fun hideScanIcon() {
        scanIconImageView.visibility = View.GONE
    }
}
