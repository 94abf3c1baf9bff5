/*
 * Loads the nav doc's URL into a web view taken from a static pool shared by all instances, places
 * it in the holder's container and reports load start and finish to the fragment. setupViews
 * creates the web view at most once, and only when there is a nav doc. The JavaScript hooks,
 * notifications, active flag and URL listener all work on the holder's web view and return quietly
 * while it is still null. setupViews must therefore run before they have any effect. loadJs and
 * releaseJs pair up around the page becoming visible and hidden.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.prirero.android.R;
import com.prirero.android.fragments.WebViewNavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.WebViewPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the nav doc's URL in a pooled web view and runs the nav doc's JavaScript hooks.
 */
public class WebViewFragmentView extends NavFragmentView<WebViewNavDoc, WebViewNavFragment> {

    /**
     * Log tag, used when a notification cannot be serialized.
     */
    protected static final String TAG = WebViewFragmentView.class.getSimpleName();

    /**
     * This pool is static and shared by every instance.
     */
    protected static final WebViewPool mWebViewPool = WebViewPool.getInstance();

    /**
     * Its webView field stays null until setupWebView assigns the pooled view; every method below
     * checks that field first.
     */
    protected final WebViewViewHolder webViewHolder;
    /**
     * Only stored and returned here; nothing in this class places the web view in it.
     */
    private ViewGroup fragmentViewContainer;

    public WebViewFragmentView(WebViewNavFragment fragment, WebViewNavDoc navDoc, View rootView) {
        super(fragment, navDoc, rootView);
        this.webViewHolder = new WebViewViewHolder(rootView);
    }

    /**
     * The container the fragment's view is placed in.
     */
    public void setFragmentViewContainer(ViewGroup container) {
        this.fragmentViewContainer = container;
    }

    public ViewGroup getFragmentViewContainer() {
        return fragmentViewContainer;
    }

    @Override
    public NavFragmentViewHolder getViewHolder() {
        return webViewHolder;
    }

    @Override
    public void setupViews() {
        setupToolBar();
        themeViews();
        // The null check on the holder's web view makes repeated setupViews calls keep the
        // existing view instead of fetching another from the pool.
        if (getNavDoc() != null && webViewHolder.webView == null) {
            setupWebView();
        }
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
    }

    protected void setupWebView() {
        final RenderValues vars = new RenderValues();

        // The vars are empty, so templates in the URL and headers render with no variables.
        String url = MustacheHelper.execute(getNavDoc().getUrl(), vars);

        // headers stays null when the nav doc has no request headers.
        Map<String, String> headers = null;
        Map<String, Object> reqHeaders = getNavDoc().getRequestHeaders();
        if (reqHeaders != null) {
            headers = new HashMap<>(reqHeaders.size());
            for (Map.Entry<String, Object> e : reqHeaders.entrySet()) {
                // Keys and values are both rendered as templates; each value is first turned into
                // text by string concatenation, so 5 becomes "5" and a null value becomes "null".
                headers.put(MustacheHelper.execute(e.getKey(), vars), MustacheHelper.execute(e.getValue() + "", vars));
            }
        }

        // The pool gets the activity, the rendered URL, the headers (possibly null), the cache
        // flag and the container id.
        final PrireRoWebView webView = mWebViewPool.getWebView(getFragment().getActivity(), url, headers, shouldCache(), R.id.webview_container);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewHolder.webView = webView;
        // When the layout has no container the view is still kept in the holder but never attached
        // to the screen.
        if (webViewHolder.webviewContainer != null) {
            webViewHolder.webviewContainer.addView(webView);
        }
        // The progress listener is set before loadingStarted so that the finish of this load is
        // reported.
        webView.setProgressListener(() -> navFragment.loadingFinished());
        // The fragment is told the rendered URL, not the raw template.
        navFragment.loadingStarted(url);
    }

    /**
     * Without a nav doc nothing is cached.
     */
    protected boolean shouldCache() {
        return getNavDoc() != null && getNavDoc().shouldCache();
    }

    public void loadJs() {
        if (webViewHolder.webView == null) {
            return;
        }

        // The view is marked active before the hooks are handed over.
        setWebViewActive();

        webViewHolder.webView.getSettings().setJavaScriptEnabled(true);
        // These setters only store the hooks on the view; the check below covers a page that has
        // already finished loading.
        webViewHolder.webView.setOnLoadJs(getNavDoc().getOnLoadJs());
        webViewHolder.webView.setWillAppearJs(getNavDoc().getWillAppearJs());
        webViewHolder.webView.setDidAppearJs(getNavDoc().getDidAppearJs());

        // Page already loaded (a reused web view): run the initial js now.
        if (webViewHolder.webView.isPageLoaded()) {
            webViewHolder.webView.loadInitialJavascript();
        }
    }

    /**
     * Will-disappear runs before did-disappear. Null hooks are skipped.
     */
    public void releaseJs() {
        if (webViewHolder.webView == null) {
            return;
        }
        String willDisappearJs = getNavDoc().getWillDisappearJs();
        String didDisappearJs = getNavDoc().getDidDisappearJs();

        if (willDisappearJs != null) {
            webViewHolder.webView.loadJavascript(willDisappearJs);
        }
        if (didDisappearJs != null) {
            webViewHolder.webView.loadJavascript(didDisappearJs);
        }
    }

    /**
     * Hands a "webview:notify" notification to the page as a DOM event named
     * "prirero:notification", with the notification data as the event detail.
     */
    public void runOnNotificationJs(HashMap<String, Object> notificationData) {
        if (webViewHolder.webView == null) {
            return;
        }
        try {
            // Jackson writes the map as JSON text, for example {"id":7}, which is pasted into the
            // script as the event detail.
            String json = ObjectMapperFactory.getObjectMapper().writeValueAsString(notificationData);
            webViewHolder.webView.loadJavascript(
                    "window.dispatchEvent(new CustomEvent('prirero:notification', {detail: " + json + "}));");
        } catch (JsonProcessingException e) {
            // On failure the page simply gets no event; the error is only logged.
            PrireRoLog.e(TAG, "Unable to pass the notification to the web view", e);
        }
    }

    public void setWebViewActive() {
        if (webViewHolder.webView != null) {
            webViewHolder.webView.setActive(true);
        }
    }

    public void setWebViewInactive() {
        if (webViewHolder.webView != null) {
            webViewHolder.webView.setActive(false);
        }
    }

    /**
     * Ignored while there is no web view, so a listener set before setupViews is lost.
     */
    public void setOnUrlRequestedListener(PrireRoWebView.WebViewPageListener onUrlRequestedListener) {
        if (webViewHolder.webView != null) {
            webViewHolder.webView.setOnUrlRequestedListener(onUrlRequestedListener);
        }
    }

    public PrireRoWebView getWebView() {
        return webViewHolder.webView;
    }

    protected static class WebViewViewHolder extends NavFragmentViewHolder {

        protected final FrameLayout webviewContainer;
        protected PrireRoWebView webView;

        public WebViewViewHolder(View view) {
            super(view);
            // findViewById returns null when the layout has no such id; the cast then passes null
            // through, which setupWebView allows.
            this.webviewContainer = (FrameLayout) view.findViewById(R.id.webview_container);
        }
    }
}
