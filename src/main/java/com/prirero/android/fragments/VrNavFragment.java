/*
 * A fragment that shows a web view nav doc in landscape, full-screen, immersive mode and gives the
 * page access to the camera. onCreateView forces the orientation, window flag and hidden system
 * bars, then builds VrFragmentView with a page listener. The listener decides which URLs the web
 * view may load and runs app URLs as functions. onDestroy undoes the orientation, flag and system
 * UI changes. Camera permission is requested in every onStart and the camera is added once
 * granted; onStop releases it, so the camera follows the start/stop cycle.
 */
package com.prirero.android.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.prirero.android.R;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.VrFragmentView;
import com.prirero.android.utils.PermissionHelper;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.events.NavEvent;

import java.util.HashMap;
import java.util.List;

public class VrNavFragment extends NavFragment<WebViewNavDoc, VrFragmentView> {
    private static final int PERMISSION_REQUEST_CAMERA = 9896;
    protected VrFragmentView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View statusView = inflateFragmentView(inflater, container, R.layout.fragment_vr_nav);

        // Orientation and full-screen are set before the view is built, so the view is laid out in
        // its final landscape size.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUI();

        this.mView = new VrFragmentView(this, getNavDoc(), statusView);
        this.mView.setOnUrlRequestedListener(new PrireRoWebViewPageListener());
        return mView.getView();
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();

        // Webview always fstg
        analyticsNavEvent.setDsType(NavEvent.DsTrackingParams.FSTG.getType());
    }

    /**
     * The URL is stored on the nav event before the start is tracked, so the start event carries
     * the requested URL.
     */
    public void loadingStarted(String url) {
        analyticsNavEvent.setRequestUrl(url);
        trackDsLoadStart();
    }

    public void loadingFinished() {
        trackDsLoadFinished();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so after onStop has released the camera, returning to the
        // fragment checks permission again and adds the camera again.
        requestCameraPermission();
    }

    private void requestCameraPermission() {
        PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
            @Override
            public void onGranted() {
                addCamera();
            }

            @Override
            public void onDeclined(HashMap<Boolean, List<String>> deniedPermissions) {
                // When access is declined only a translated toast is shown and addCamera is not
                // called.
                Toast.makeText(getActivity(), mTrHelper.find("camera_nav.no_access"), Toast.LENGTH_SHORT).show();
            }
        }, Manifest.permission.CAMERA);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView pauses its processing while the fragment is not in the foreground;
        // onResume resumes it.
        if (mView.getWebView() != null) {
            mView.getWebView().onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releasing here pairs with the camera added after the permission check in onStart.
        mView.releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mView == null) return;
        if (mView.getWebView() != null) {
            mView.getWebView().onResume();
        }
    }

    @Override
    public void setNavMenu() {
        super.setNavMenu();
        // The action bar is hidden after the base menu setup so the page can use the whole screen.
        getActionBar().hide();
    }

    @Override
    public void onDestroyView() {
        // The listener is detached so the web view no longer calls back into this fragment once
        // its view is gone.
        mView.setOnUrlRequestedListener(null);
        AppHelper.INSTANCE.onActivityVisible(BottomNavUtils::onNavigationUpdated);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // JS is released and the web view marked inactive before the screen state is restored to
        // unspecified orientation, no full-screen flag and visible system bars.
        mView.releaseJs();
        mView.setWebViewInactive();
        showSystemUI();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onReloadTriggered() {
        mView.getWebView().reload();
    }

    public WebView getWebView() {
        if (null != mView) {
            return mView.getWebView();
        }
        return null;
    }

    private void hideSystemUI() {
        // These flags lay the page out behind hidden status and navigation bars; IMMERSIVE_STICKY
        // lets a swipe show the bars briefly before they hide again.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void showSystemUI() {
        // Passing 0 clears every flag set in hideSystemUI.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(0);

    }

    class PrireRoWebViewPageListener implements PrireRoWebView.WebViewPageListener {

        @Override
        public boolean checkUrlAllowed(String url) {
            // The checks run in this order. Any URL containing "callback=" is allowed, as is a
            // device server URL. Without a nav doc, or for a scheme that does not start with
            // "http", loading is blocked. When redirects are not allowed, the URL is opened with
            // ACTION_VIEW outside the web view and blocked here. Otherwise it loads.
            if (url.contains("callback=")) {
                return true;
            }
            if (isDeviceServerUrl(url)) {
                return true;
            }

            if (getNavDoc() == null) return false;
            if (!url.startsWith("http")) return false;

            if (!getNavDoc().getWebviewRedirectAllowed()) {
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
                    function.execute(VrNavFragment.this);
                }
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Failed to execute prirero url");
            }
        }
    }

    /**
     * Does nothing when no view exists.
     */
    public void addCamera() {
        if (mView != null) {
            mView.addCamera();
        }
    }
}
