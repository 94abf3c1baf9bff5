/*
 * Shows the open-source licence list as a full-screen dialog fragment and acts as the passive view
 * for its presenter. onCreateView inflates the layout, themes the toolbar and creates the
 * presenter, which loads licences in the background and later calls initAdapter. onViewCreated
 * then wires the close icon and calls viewReady. The close icon, the back key and list item clicks
 * are forwarded to the presenter, which calls back into the display and hide methods to switch
 * between the list and a WebView showing one licence's HTML. onStart and onStop each record an
 * OpenSourceEvent, and show waits until AppHelper reports a visible activity's fragment manager.
 */
package com.prirero.android.attributions

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.attributions.OpenSourceContract.OpenSourcePresenter
import com.prirero.android.attributions.OpenSourceContract.OpenSourceView
import com.prirero.android.attributions.adapter.OpenSourceRecyclerAdapter
import com.prirero.android.attributions.data.Component
import com.prirero.android.attributions.data.ComponentLicense
import com.prirero.android.helpers.AppHelper
import com.prirero.android.helpers.ThemeHelper
import com.prirero.android.helpers.Themer
import com.prirero.android.models.EventTheme
import com.prirero.android.utils.analytics.AnalyticManager
import com.prirero.android.utils.analytics.events.OpenSourceEvent

class OpenSourceDialog : DialogFragment(), OpenSourceView {

    /**
     * Fetched once when the fragment is constructed and passed to the presenter as its Context.
     */
    private val prireRoApplication = PrireRoApplication.getInstance()

    /**
     * These lateinit views are assigned in onCreateView and initToolbar, so any view method that
     * runs before then throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var policyWebView: WebView
    private lateinit var toolbar: Toolbar

    private lateinit var presenter: OpenSourcePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle has to run before the dialog is built, and onCreate runs before onCreateDialog,
        // which reads the chosen style through theme.
        setFullScreenDialog()
    }

    private fun setFullScreenDialog() {
        setStyle(STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The back key is overridden so the presenter decides what happens: from the detail screen
        // it returns to the list, and otherwise it dismisses the dialog.
        val dialog: Dialog = object : Dialog(activity!!, theme) {
            override fun onBackPressed() {
                presenter.backButtonClicked()
            }
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.open_source_dialog, container, false)

        recyclerView = view.findViewById(R.id.policiesList)
        policyWebView = view.findViewById(R.id.policyWebView)

        initAnimations()
        initToolbar(view)

        // The presenter's constructor starts the asynchronous licence load that ends in
        // initAdapter. For that reason recyclerView has to be assigned before this line.
        presenter = OpenSourcePresenterImpl(prireRoApplication, this)

        return view
    }

    private fun initAnimations() {
        // If the dialog or its window does not exist yet, the safe-call chain does nothing and no
        // animation style is set.
        dialog?.window?.attributes?.run {
            windowAnimations = R.style.DialogAnimation
        }
    }

    private fun initToolbar(view: View) {
        toolbar = view.findViewById(R.id.toolbar)

        val closeDrawable = ContextCompat.getDrawable(context!!, R.drawable.close)

        toolbar.navigationIcon = closeDrawable

        themeToolbar(closeDrawable)
    }

    private fun themeToolbar(closeDrawable: Drawable?) {
        val eventTheme: EventTheme = ThemeHelper.getInstance().eventTheme
        val defaultTheme = eventTheme.default

        // Themer styles the toolbar from the "navigation_bar" section. The lines below separately
        // tint the close icon and the title.
        Themer.themeToolbar("navigation_bar", toolbar, defaultTheme)

        // The colour string is read from navigation_bar, then title, then font_color of the
        // default event theme, and parsed with Color.WHITE as the second argument.
        val fontColor = ThemeHelper.getInstance().parseColor(
                defaultTheme.path("navigation_bar").path("title").path("font_color").asText(), Color.WHITE)
        // The close icon and the title get the same colour, so they match the themed toolbar.
        DrawableCompat.setTint(closeDrawable!!, fontColor)
        toolbar.setTitleTextColor(fontColor)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initListeners()

        // viewReady sets the title and makes the list visible. The adapter may only be attached
        // later, when the background load completes.
        presenter.viewReady()
    }

    private fun initListeners() {
        // The navigation icon is the close drawable, so it always dismisses the dialog, even from
        // the detail screen. This differs from the back key.
        toolbar.setNavigationOnClickListener {
            presenter.closeButtonClicked()
        }
    }

    override fun onStart() {
        super.onStart()

        trackEventStart()
    }

    override fun onStop() {
        super.onStop()

        trackEventStop()
    }

    private fun trackEventStart() {
        AnalyticManager.getInstance().add(OpenSourceEvent())
    }

    private fun trackEventStop() {
        AnalyticManager.getInstance().add(OpenSourceEvent())
    }

    override fun show() {
        // The dialog is shown only when the callback provides a non-null fragment manager, and it
        // is tagged "open_source_dialog".
        AppHelper.onActivityVisible(object : AppHelper.OnAppVisibleCallBack {
            override fun onAppVisible(currentFragmentManager: FragmentManager?) {
                if (currentFragmentManager == null) {
                    return
                }
                val dialog = this@OpenSourceDialog
                dialog.show(currentFragmentManager, "open_source_dialog")
            }
        })
    }

    override fun dismissView() {
        dismiss()
    }

    /**
     * The presenter calls this on the main thread once parsing finishes. A click passes only the
     * Component to the presenter, and position is ignored.
     */
    override fun initAdapter(componentLicenses: List<ComponentLicense>) {
        val onItemClick: OpenSourceRecyclerAdapter.OpenSourceAdapterListener = object : OpenSourceRecyclerAdapter.OpenSourceAdapterListener {
            override fun onClick(item: Component, position: Int) {
                presenter.fossItemClicked(item)
            }
        }
        val adapter: OpenSourceRecyclerAdapter = OpenSourceRecyclerAdapter(componentLicenses, onItemClick)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = adapter
    }

    override fun displayToolbarTitle(title: String) {
        toolbar.title = title
    }

    override fun displayFossList() {
        recyclerView.visibility = View.VISIBLE
    }

    override fun hideFossList() {
        // INVISIBLE keeps the list laid out while the WebView is shown. The WebView uses GONE when
        // it is hidden.
        recyclerView.visibility = View.INVISIBLE
    }

    override fun displayFossDetail(htmlContent: String) {
        policyWebView.visibility = View.VISIBLE
        // The MIME type carries the charset, so non-ASCII licence text is decoded as UTF-8.
        policyWebView.loadData(htmlContent, "text/html; charset=utf-8", "utf-8")
    }

    override fun hideFossDetail() {
        policyWebView.visibility = View.GONE
    }


}
