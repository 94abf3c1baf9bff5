/*
 * Shows an activation page with a title, a description and one generated button per activation
 * option. Each button reports its type and page index back to the presenter. The presenter is
 * built in onCreate. onCreateView then binds the views and calls presenter.init, which calls
 * addButton once per page.
 */
package com.prirero.android.activation.activationlistpage

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.utils.ScreenUtils

class ActivationListPageFragment : ActivationPageFragment(), ActivationListPageContract.View {
    private lateinit var presenter: ActivationListPageContract.Presenter
    private lateinit var activationListButton: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ActivationListPagePresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_activation_list_page, null)

        activationListButton = view.findViewById(R.id.activationListButton)
        titleTextView = view.findViewById(R.id.titleTextView)
        descriptionTextView = view.findViewById(R.id.descriptionTextView)
        // init calls back into addButton and the title and description setters, so it must run
        // after the views above are bound.
        presenter.init()

        return view
    }

    override fun addButton(label: String?, activationType: String, activationPageIndex: Int) {
        val button = Button(activity)
        // The 50dp height and the 30dp bottom margin are converted to pixels for the current
        // screen.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.pxFromDp(activity, 50))
        params.setMargins(0, 0, 0, ScreenUtils.pxFromDp(activity, 30))
        button.layoutParams = params
        button.background = resources.getDrawable(R.drawable.button_enabled, null)
        // -0x1 is the ARGB value 0xFFFFFFFF, which is opaque white.
        button.setTextColor(-0x1)
        button.textSize = 16f
        button.isAllCaps = false
        button.text = label ?: "NULL TITLE!"
        button.isSingleLine = true
        // This padding is in raw pixels, unlike the converted sizes above.
        button.setPadding(16, 0, 16, 0)

        // SRC_ATOP paints buttonBackgroundColor only where the drawable has pixels, so the button
        // keeps its shape and takes the new colour.
        button.background.setColorFilter(buttonBackgroundColor, PorterDuff.Mode.SRC_ATOP)

        addButtonListener(button, activationType, activationPageIndex)

        activationListButton.addView(button)
    }

    /**
     * The type and index captured here are passed to the presenter unchanged on every click.
     */
    private fun addButtonListener(button: Button, activationType: String, activationPageIndex: Int) =
            button.setOnClickListener {
                presenter.buttonClicked(activationType, activationPageIndex)
            }
}
