/*
 * Shows a legal document in a full-screen dialog whose WebView and toolbar are driven by a
 * presenter. onCreateView builds the presenter from the fragment arguments, then wires the
 * toolbar, the web view and the listeners. onViewCreated themes the toolbar and asks the presenter
 * to load the default content. Back presses, the close icon, the share item and link taps are all
 * forwarded to the presenter. The presenter answers through the PolicyView methods here: loading
 * HTML or URLs, opening Custom Tabs, showing the offline alert, toggling or sharing the PDF, or
 * dismissing.
 */
package com.prirero.android.legalrequirements.policy

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment

import com.prirero.android.R
import com.prirero.android.PrireRoActivity
import com.prirero.android.fragments.AlertDialogFragment
import com.prirero.android.helpers.DeviceHelper
import com.prirero.android.helpers.FileHelper
import com.prirero.android.helpers.ThemeHelper
import com.prirero.android.helpers.Themer

import java.io.File

/**
 * Implements BackPressedListener so back presses handled by the host activity also reach the
 * presenter.
 */
class PolicyDialog : DialogFragment(), PrireRoActivity.BackPressedListener, PolicyContract.PolicyView {

    /**
     * Assigned in onCreateView; any callback that fires before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: PolicyContract.PolicyPresenter

    private lateinit var toolbar: Toolbar
    private lateinit var webView: WebView
    /**
     * Found in initToolbar, which must run before initListeners attaches its click handler.
     */
    private lateinit var shareMenuItem: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the dialog is built, because onCreateDialog reads the resulting theme.
        setFullScreenDialogStyle()
    }

    /**
     * Sets the dialog fragment to use full screen.
     */
    private fun setFullScreenDialogStyle() {
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.policy_dialog, container, false)
        // Created first, since the listeners and the WebViewClient set up below call into it.
        presenter = PolicyPresenterImpl(this, arguments)
        // initToolbar assigns toolbar and shareMenuItem, which initListeners needs, so this order
        // matters.
        initToolbar(view)
        initWebView(view)
        initListeners()
        view.requestFocus()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        themeToolbar()
        //Set up default data once the view is created
        presenter.policyViewCreated()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Overrides the dialog's own back handling, which would otherwise dismiss it, and lets the
        // presenter decide between web history and closing.
        return object : Dialog(activity, theme) {
            override fun onBackPressed() {
                presenter.backPressed()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        DeviceHelper.hideKeyboard(activity, view)
    }

    private fun initToolbar(view: View) {
        toolbar = view.findViewById(R.id.toolbar)
        // Throws if the fragment is not attached to a context.
        with(context!!) {
            val closeIcon = ContextCompat.getDrawable(this, R.drawable.close)
            tintToolbarButton(toolbar, closeIcon)
            toolbar.navigationIcon = closeIcon
            toolbar.inflateMenu(R.menu.policy_menu)
            shareMenuItem = toolbar.menu.findItem(R.id.policy_menu_share)
        }
    }

    /**
     * Applies the event's default theme to the toolbar.
     */
    private fun themeToolbar() {
        val theme = ThemeHelper.getInstance().eventTheme.default
        Themer.themeToolbar("navigation_bar", toolbar, theme)
    }

    /**
     * To have the same color as Menu item in the toolbar
     */
    private fun tintToolbarButton(toolbar: Toolbar, buttonDrawable: Drawable?) {
        val attrs = intArrayOf(R.attr.colorControlNormal)
        // Resolves colorControlNormal from the toolbar's theme; the typed array is recycled once
        // the colour is read.
        val typedArray = toolbar.context.obtainStyledAttributes(attrs)
        // If the attribute is unset, white is used.
        val tintColor = typedArray.getColor(0, Color.WHITE)
        typedArray.recycle()
        if (buttonDrawable == null) {
            throw NullPointerException()
        }
        // Going through DrawableCompat keeps tinting working on older API levels.
        val wrappedDrawable = DrawableCompat.wrap(buttonDrawable)
        DrawableCompat.setTint(wrappedDrawable, tintColor)
    }

    private fun initWebView(view: View) {
        webView = view.findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        // Routes every link navigation inside the page through the presenter.
        webView.webViewClient = initWebViewClient()
    }

    fun initListeners() {
        toolbar.setNavigationOnClickListener { presenter.toolbarNavigationClicked() }
        shareMenuItem.setOnMenuItemClickListener {
            presenter.shareMenuItemClicked()
            true
        }
    }

    private fun initWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                // True stops the WebView from loading the URL itself; false lets it load normally.
                return presenter.onOverrideUrlLoading(url)
            }
        }
    }

    override fun loadUrlInCustomTabs(url: String) {
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(Color.parseColor(PRIRERO_POLICY_LINK_COLOR))
        val customTabsIntent = builder.build()
        customTabsIntent.intent.data = Uri.parse(url)
        // Started through the host activity, so any result goes to the activity rather than to
        // this fragment; throws if it is detached.
        activity!!.startActivityForResult(customTabsIntent.intent, 27083)
    }

    override fun showOfflineAlertDialog(title: String, message: String, buttonLabel: String) {
        AlertDialogFragment().apply {
            setTitle(title)
            setMessage(message)
            setSingleButton(buttonLabel)
        }.show(fragmentManager!!, "NoInternetConnection")
    }

    //BackPressedListener
    override fun onBackPressed(): Boolean {
        // Always consumes the back press; the presenter chooses the outcome.
        presenter.backPressed()
        return true
    }

    override fun showPreviousWebPageIfPossible(): Boolean {
        var previousPageShown = false
        // Goes back only when the WebView has history; returning false lets the presenter close
        // the dialog instead.
        if (webView.canGoBack()) {
            webView.goBack()
            previousPageShown = true
        }
        return previousPageShown
    }

    override fun closeView() {
        dismiss()
    }

    override fun loadUrlWithData(baseUrl: String, data: String) {
        // Relative links in the HTML resolve against baseUrl; the history URL is left empty.
        webView.loadDataWithBaseURL(baseUrl, data, MIME_TYPE, ENCODING, HISTORY_URL_EMPTY)
    }

    override fun loadUrl(baseUrl: String) = webView.loadUrl(baseUrl)

    override fun showToolbarTitle(title: String) {
        toolbar.title = title
    }

    override fun showPdfSharingIcon() {
        shareMenuItem.isVisible = true
    }

    override fun hidePdfSharingIcon() {
        shareMenuItem.isVisible = false
    }

    override fun sharePdfFile(pdfFile: File) {
        // The read-permission flags let the receiving app open the stream URI produced by
        // FileHelper.
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, FileHelper.getUriFromFile(pdfFile))
            flags = FileHelper.getReadPermissionFlags()
        }
        // A chooser is shown so the user picks the app that receives the PDF.
        startActivity(Intent.createChooser(shareIntent, "Share PDF file"))
    }

    companion object {
        const val ENCODING = "utf-8"
        const val HISTORY_URL_EMPTY = ""
        /**
         * Used with loadDataWithBaseURL so the HTML is decoded as UTF-8.
         */
        const val MIME_TYPE = "text/html; charset=utf-8"
        const val PRIRERO_POLICY_LINK_COLOR = "#fb4f15"
    }
}
