/*
 * Shows the screen after an email activation in one of two layouts: a PIN layout with a DigitView
 * for typing a code, or a plain layout with a question line. The presenter is built and
 * initialised in onCreate, so a showPinLayout() call made there decides which layout onCreateView
 * inflates. viewReady() runs only after that layout's view fields are bound. Taps and digit events
 * go to the presenter, which answers through the View methods here. Opening mail tries the email
 * app category first and falls back to a chooser of apps that handle mailto.
 */
package com.prirero.android.activation.emaillogin.success

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.activation.emaillogin.success.view.digit.DigitView
import com.prirero.android.activation.emaillogin.success.view.digit.DigitViewContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.util.HashMap
import java.util.concurrent.TimeUnit

import timber.log.Timber

class ActivationEmailSuccessFragment : ActivationPageFragment(),
        ActivationEmailSuccessContract.View,
        DigitViewContract.DigitViewListener {

    /**
     * Read in onCreateView and onResume; it must be true before inflation for the PIN layout to be
     * used.
     */
    private var showPinLayout: Boolean = false
    /**
     * Bound only in the non-PIN layout, so displayQuestionText works only there.
     */
    private lateinit var questionTextView: TextView
    private lateinit var resendTextView: TextView
    private lateinit var presenter: ActivationEmailSuccessContract.Presenter
    /**
     * digitView and invalidPinTextView are bound only in the PIN layout, and the methods using
     * them need that layout.
     */
    private lateinit var digitView: DigitView
    private lateinit var invalidPinTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ActivationEmailSuccessPresenter(mApp.appSchemeId, arguments, this)
        presenter.init()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (showPinLayout) {
            val pinView = inflater.inflate(R.layout.fragment_email_activation_success_pin, null)
            invalidPinTextView = pinView.findViewById(R.id.invalidPin)
            val digitPlaceholderLayout = pinView.findViewById<ViewGroup>(R.id.digit_placeholder)
            digitView = DigitView(prireRoActivity, this)
            digitPlaceholderLayout.addView(digitView.layout)
            titleTextView = pinView.findViewById(R.id.title)
            descriptionTextView = pinView.findViewById(R.id.description)
            progressBar = pinView.findViewById(R.id.progressBar)
            resendTextView = pinView.findViewById(R.id.resend)
            button = pinView.findViewById(R.id.openEmailButton)

            // Called after every field of this layout is set, so any View call the presenter makes
            // from here finds them bound.
            presenter.viewReady()
            return pinView
        } else {
            val noPinView = inflater.inflate(R.layout.fragment_email_activation_success, null)

            titleTextView = noPinView.findViewById(R.id.title)
            questionTextView = noPinView.findViewById(R.id.question)
            descriptionTextView = noPinView.findViewById(R.id.description)
            progressBar = noPinView.findViewById(R.id.progressBar)
            resendTextView = noPinView.findViewById(R.id.resend)
            button = noPinView.findViewById(R.id.openEmailButton)

            presenter.viewReady()
            return noPinView
        }
    }

    override fun showPinLayout() {
        showPinLayout = true
    }

    override fun onStart() {
        super.onStart()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // The flag guard is needed because digitView is never bound in the non-PIN layout.
        if (showPinLayout) digitView.showNumericSoftKeyboard()
    }

    private fun initListeners() {
        // Runs on every onStart; setOnClickListener replaces the earlier listener, so repeats
        // don't stack handlers.
        button.setOnClickListener { presenter.buttonClicked() }
        resendTextView.setOnClickListener { presenter.resendClicked() }
    }

    override fun displayQuestionText(question: String) {
        questionTextView.text = question
    }

    override fun displayResendText(resend: String?) {
        resendTextView.text = resend
        // Restores the accent colour that startResendCountDown replaces with grey.
        resendTextView.setTextColor(buttonBackgroundColor)
    }

    override fun showResendText() {
        resendTextView.visibility = View.VISIBLE
    }

    override fun hideResendText() {
        resendTextView.visibility = View.GONE
    }

    override fun openEmailApp() {
        val intent = Intent(Intent.ACTION_MAIN)
        try {
            intent.addCategory(Intent.CATEGORY_APP_EMAIL)
            // With no activity for the email category this throws ActivityNotFoundException, and
            // the catch below shows the chooser instead.
            startActivityForResult(intent, SUCCESS_EMAIL_ACTIVATION_REQUEST_CODE)
        } catch (activityNotFoundException: android.content.ActivityNotFoundException) {
            showSelectEmailAppDialog()
        }
    }

    private fun showSelectEmailAppDialog() {
        try {
            val packageManager: PackageManager = prireRoActivity.packageManager

            val emailAppNameMap = getEmailAppPackages(packageManager)
            val builder = AlertDialog.Builder(prireRoActivity)
            builder.setTitle("Select an email client")
            // Labels and keys are both read by iterating the same unchanged map, so the tapped
            // index which picks the matching package.
            builder.setItems(emailAppNameMap.values.toTypedArray(), DialogInterface.OnClickListener { _, which ->
                val intent = packageManager.getLaunchIntentForPackage(emailAppNameMap.keys.elementAt(which))
                        ?: return@OnClickListener
                try {
                    startActivityForResult(intent, SUCCESS_EMAIL_ACTIVATION_REQUEST_CODE)
                } catch (e: ActivityNotFoundException) {
                    Timber.w(e)
                }
            })

            val alert = builder.create()
            alert.show()
        } catch (e: ActivityNotFoundException) {
            Timber.w(e)
        }
    }

    private fun getEmailAppPackages(packageManager: PackageManager): HashMap<String, String> {
        // The mailto address only makes the intent resolvable; nothing is sent, and the query just
        // finds apps that handle mailto.
        val dummyMailToIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "test@mail.example", null))
        val resolveInfos = packageManager.queryIntentActivities(dummyMailToIntent, 0)

        val emailPackageAppNameMap: HashMap<String, String> = HashMap()
        // Keyed by package, so several matching activities in one package collapse to one entry
        // with the last label seen; an empty result gives a dialog with no items.
        for (resolveInfo in resolveInfos) {
            val packageName = resolveInfo.activityInfo.packageName
            emailPackageAppNameMap[packageName] = resolveInfo.loadLabel(packageManager).toString()
        }

        return emailPackageAppNameMap
    }

    override fun onDigitsComplete(digits: CharSequence) {
        presenter.validateDigits(digits)
    }

    override fun onDigitsChange(digits: CharSequence) {
        // Any edit clears the previous invalid-code state.
        hideInvalidCodeLayout()
    }


    override fun showInvalidCodeLayout() {
        invalidPinTextView.visibility = View.VISIBLE
        digitView.showError()
    }

    override fun hideInvalidCodeLayout() {
        // INVISIBLE rather than GONE keeps the message's space in the layout.
        invalidPinTextView.visibility = View.INVISIBLE
        digitView.clearError()
    }

    override fun startResendCountDown(label: String?, countDownStartSecond: Int) {

        // One extra tick lets the count reach 0. For 30, take(31) emits ticks 0..30, mapped to
        // 30..0, one per second from the first second on, shown as (00:30) down to (00:00).
        val count = countDownStartSecond + 1L

        Observable.interval(1L, TimeUnit.SECONDS)
                .take(count)
                // turns elapsed ticks into the remaining seconds, down to 0
                .map { countDownStartSecond - it }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Set on every tick so the link stays unclickable and grey for the whole
                    // countdown.
                    resendTextView.isClickable = false
                    resendTextView.setTextColor(prireRoActivity.resources.getColor(R.color.gray_mid))
                    resendTextView.text = "$label (${DateUtils.formatElapsedTime(it)})"

                    // Only the final value makes the link tappable again; the grey stays until
                    // displayResendText sets the colour again.
                    if (it == 0L) {
                        resendTextView.isClickable = true
                        presenter.resendCountDownComplete()
                    }

                }, Consumer<Throwable> { Timber.e(it) })
    }

    override fun displayInvalidCodeText(invalidMessage: String) {
        invalidPinTextView.text = invalidMessage
    }

    override fun clearPinFields(millisBeforeExecution: Long) {
        // Handler() uses the calling thread's looper; even with 0 delay the clear is posted, so it
        // runs after the current message finishes.
        Handler().postDelayed({ digitView.clearAllDigits() }, millisBeforeExecution)
    }

    companion object {
        /**
         * Shared by both launch paths, the email-category intent and the chooser.
         */
        private const val SUCCESS_EMAIL_ACTIVATION_REQUEST_CODE = 27083
    }
}
