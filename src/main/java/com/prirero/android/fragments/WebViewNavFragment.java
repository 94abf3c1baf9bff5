/*
 * A fragment that shows a web view nav doc inside the normal navigation layout. onCreateView
 * builds WebViewFragmentView and, only when a nav doc exists, registers the URL listener and loads
 * the page JS. It also saves the window's soft input mode and switches it to adjust-resize, and
 * onDestroyView restores the saved mode. Resume and pause mark the web view active or inactive and
 * forward to the WebView. The app reload receiver reloads the page on document changes, on notify
 * and on most notification data. The one exception is the "webview:notify" notification, whose
 * data is passed to the page JS instead.
 */
package com.prirero.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.WebViewFragmentView;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.events.NavEvent;

import java.util.HashMap;

public class WebViewNavFragment extends NavFragment<WebViewNavDoc, WebViewFragmentView> {

    protected static final String TAG = WebViewNavFragment.class.getSimpleName();

    protected WebViewFragmentView view;

    /**
     * The notification name that onNotificationData sends to the page JS instead of reloading.
     */
    private final String notifyWevViewBroadcast = "webview:notify";

    /**
     * The window's soft input mode saved before this fragment changes it, restored in
     * onDestroyView.
     */
    private int currentSoftInputMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View statusView = inflateFragmentView(inflater, container, R.layout.fragment_webview_nav);
        this.view = new WebViewFragmentView(this, getNavDoc(), statusView);
        this.view.setFragmentViewContainer(container);
        this.view.setupViews();

        if (getNavDoc() != null) {
            this.view.setOnUrlRequestedListener(new PrireRoWebViewPageListener());
            this.view.loadJs();
        }

        // Saving must come before setting; in the reverse order the saved value would be
        // ADJUST_RESIZE and the previous mode would never come back.
        saveCurrentSoftKeyboardInputMode();
        setSoftKeyboardInputMode();

        return view.getView();
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();

        // Webview always fstg
        analyticsNavEvent.setDsType(NavEvent.DsTrackingParams.FSTG.getType());
    }

    public void loadingStarted(String url) {
        analyticsNavEvent.setRequestUrl(url);
        trackDsLoadStart();
    }

    public void loadingFinished() {
        trackDsLoadFinished();
    }

    private void saveCurrentSoftKeyboardInputMode() {
        currentSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
    }

    private void setSoftKeyboardInputMode() {
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the web view is
        // resized rather than covered.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (view == null) return;

        if (view.getWebView() != null) {
            // The view is marked active before WebView.onResume; onPause does the reverse, marking
            // it inactive and then pausing the WebView.
            view.setWebViewActive();
            view.getWebView().onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (view == null) return;

        view.setWebViewInactive();

        if (view.getWebView() != null) {
            view.getWebView().onPause();
        }
    }

    @Override
    public void onDestroyView() {
        // JS is released only under the same nav doc condition that loaded it in onCreateView.
        if (null != getNavDoc()) {
            view.releaseJs();
        }
        view.setOnUrlRequestedListener(null);
        // The saved input mode is restored before the base teardown runs.
        restoreSoftInputMode(getPrireRoActivity());
        super.onDestroyView();
    }

    private void restoreSoftInputMode(PrireRoActivity activity) {
        activity.getWindow().setSoftInputMode(currentSoftInputMode);
    }

    @NonNull
    @Override
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        // Document changes and notify both reload the page, while notification data is routed
        // through onNotificationData.
        return new AppReloadReceiver() {
            @Override
            protected void onDocumentChanged(HashMap<String, Object> updatedDocuments) {
                WebViewNavFragment.this.onReloadTriggered();
            }

            @Override
            protected void onNotify() {
                WebViewNavFragment.this.onReloadTriggered();
            }

            @Override
            protected void onNotificationData(String notification, HashMap<String, Object> notificationData) {
                WebViewNavFragment.this.onNotificationData(notification, notificationData);
            }
        };
    }

    private void onNotificationData(String notification, HashMap<String, Object> notificationData) {
        // The comparison is made on the constant, so a null notification name reloads the page
        // instead of failing.
        if (notifyWevViewBroadcast.equals(notification)) {
            view.runOnNotificationJs(notificationData);
        } else {
            onReloadTriggered();
        }
    }

    @Override
    protected void onReloadTriggered() {
        // Reloads the page currently shown in the WebView.
        view.getWebView().reload();
    }

    /**
     * Returns null until onCreateView has created the view.
     */
    public WebView getWebView() {
        if (null != view) {
            return view.getWebView();
        }
        return null;
    }


    private class PrireRoWebViewPageListener implements PrireRoWebView.WebViewPageListener {

        @Override
        public boolean checkUrlAllowed(String url) {
            // The checks run in this order: any URL containing "callback=" or pointing at the
            // device server loads; a missing nav doc or a scheme not starting with "http" blocks
            // it; when redirects are not allowed, the URL is opened with ACTION_VIEW outside the
            // web view and blocked here.
            if(url.contains("callback=")) return true;
            if(isDeviceServerUrl(url)) return true;

            if(getNavDoc() == null) return false;
            if(!url.startsWith("http")) return false;

            if(!getNavDoc().getWebviewRedirectAllowed()) {
                Intent intentBro = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivityForResult(intentBro, 27083);
                return false;
            }
            return true;
        }

        private boolean isDeviceServerUrl(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
            Uri server = Uri.parse("http://" + mApp.getDeviceServer().getHost());
            if (uri.getHost() == null || !uri.getHost().equalsIgnoreCase(server.getHost())) return false;
            return server.getPort() == -1 || server.getPort() == uri.getPort();
        }

        @Override
        public void onPrireRoUrl(String url) {
            try {
                PrireRoUri prireRoUri = PrireRoUri.parse(url);
                PrireRoFunction function = prireRoUri.getFunction();
                if (function != null) {
                    function.execute(WebViewNavFragment.this);
                }
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Failed to execute prirero url");
            }
        }
    }

}
