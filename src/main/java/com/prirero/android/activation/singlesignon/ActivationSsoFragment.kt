/*
 * Shows the single sign-on activation page and opens the sign-on endpoint in a browser custom tab.
 * onCreate builds the presenter, and onCreateView binds the views before it calls
 * presenter.init(), because init fills those views at once. A button tap reaches the presenter
 * only while the button is enabled. The presenter then calls back into openActivationUrl with the
 * endpoint.
 */
package com.prirero.android.activation.singlesignon

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.browser.customtabs.CustomTabsIntent

import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.legalrequirements.data.LegalRequirement

import timber.log.Timber

class ActivationSsoFragment : ActivationPageFragment(), ActivationSsoContract.View {

    private lateinit var presenter: ActivationSsoContract.Presenter
    private lateinit var prireRoPolicyContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ActivationSsoPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_sso_activation, null)

        with(rootView) {
            prireRoPolicyContainer = findViewById(R.id.prireRoPolicyContainer)

            titleTextView = findViewById(R.id.title)
            descriptionTextView = findViewById(R.id.description)
            button = findViewById(R.id.button)
        }

        // This must come after the bindings above, because init sets the title, description and
        // button texts and adds policy views to prireRoPolicyContainer.
        presenter.init()
        return rootView
    }

    override fun onStart() {
        super.onStart()

        // The listener is set again on every onStart, and each call replaces the one before, so
        // taps are never handled twice.
        initListeners()
    }

    private fun initListeners() {
        button.setOnClickListener {
            // Taps are ignored while the button is disabled, which the presenter does until every
            // policy is accepted.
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

    override fun openActivationUrl(endPoint: String?) {
        when (endPoint) {
            // A null endpoint is only logged, and no tab opens.
            null -> Timber.e("SSO endpoint is NULL!")
            else -> {
                val customTabsBuilder = CustomTabsIntent.Builder().build()
                val activationUrl = endPoint.let {
                    when {
                        it.contains("scheme=") -> it
                        else -> "$it?scheme=${mApp.appSchemeId}"
                    }
                }

                customTabsBuilder.intent.data = Uri.parse(activationUrl)

                // request code under which the SSO custom tab result comes back
                getPrireRoActivity().startActivityForResult(customTabsBuilder.intent, 27083)
            }
        }
    }
}
