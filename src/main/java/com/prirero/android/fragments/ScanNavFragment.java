/*
 * Scans barcodes from the camera preview one frame at a time and runs the nav doc's Scan events
 * with each new code. A RUN_PREVIEW message to reschedulePreviewHandler arms a one-shot preview
 * callback. QrCodeReaderCallback decodes that frame on a background SimpleTask and, on success,
 * posts RUN_PREVIEW again, so frames keep flowing only while the fragment is resumed. A code
 * differing, ignoring case, from the previous one activates the web view and triggers the events
 * on the UI thread. The camera is added in onStart once permission is held and released in onStop.
 * The web view's URL listener and JS are attached in onResume, detached in onPause, and route
 * prirero: URLs to handlePrireRoUrl.
 */
package com.prirero.android.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ImageHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.ScanFragmentView;
import com.prirero.android.utils.PermissionHelper;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera scanner that reads codes with the Play Services barcode detector and runs the nav doc's
 * Scan events with the result, alongside a web view that can send prirero: URLs.
 */
public class ScanNavFragment extends NavFragment<WebViewNavDoc, ScanFragmentView> {

    protected static final String TAG = "ScanNavFragment";

    protected ScanFragmentView scanFragmentView;
    /**
     * Set in onCreate; guards every camera call and decides between the preview and the no-camera
     * dialog.
     */
    protected boolean hasCamera = false;
    /**
     * Starts empty so the first decoded code counts as new. It is compared ignoring case, so "ABC"
     * followed by "abc" does not run the events again.
     */
    protected String lastCodeScanned = "";
    /**
     * True only between onResume and onPause; while false the handler drops RUN_PREVIEW, which
     * ends the frame loop.
     */
    protected boolean isFragmentActive = false;

    /**
     * When true, onResume skips wiring the web view listener, resuming the web view and loading
     * JS.
     */
    protected boolean isActivationScanFragment;
    /**
     * Set by onStart when permission is already held, and by the runtime-permission callback.
     * onConfigurationChanged rebuilds the camera only
     * when it is true.
     */
    protected boolean isCameraPermissionGranted;

    /**
     * Allows every URL to load and forwards prirero: URLs. It is only registered between onResume
     * and onPause.
     */
    protected PrireRoWebView.WebViewPageListener webViewPageListener = new PrireRoWebView.WebViewPageListener() {
        @Override
        public boolean checkUrlAllowed(String url) {
            return true;
        }

        @Override
        public void onPrireRoUrl(String url) {
            handlePrireRoUrl(url);
        }
    };

    /**
     * One instance is reused for every preview frame.
     */
    protected final QrCodeReaderCallback qrCodeReaderCallback = new QrCodeReaderCallback();

    /**
     * Built once from the application context and released in onDestroy; it outlives camera
     * restarts.
     */
    private final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(mApp).build();
    public static final int RUN_PREVIEW = 1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // scanFragmentView exists here because onCreateView runs before onActivityCreated, and
        // hasCamera was set in onCreate.
        scanFragmentView.setupViews();

        if (hasCamera) {
            scanFragmentView.showCameraPreview(true);
        } else {
            scanFragmentView.showCameraPreview(false);
            scanFragmentView.displayNoCameraDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasCamera = DeviceHelper.hasCamera(PrireRoApplication.getInstance().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateFragmentView(inflater, container, R.layout.fragment_scan_nav);
        scanFragmentView = new ScanFragmentView(this, getNavDoc(), root);
        return root;
    }

    /**
     * Runtime permission applies only from API 23; earlier devices go straight to adding the
     * camera.
     */
    @TargetApi(23)
    @Override
    public void onStart() {
        super.onStart();
        // Null when no view was created, in which case there is no camera to attach.
        if (scanFragmentView == null) {
            return;
        }
        if(hasCamera) {
            if (DeviceHelper.isMarshmallow() && !AppHelper.INSTANCE.hasPermission(Manifest.permission.CAMERA)) {
                requestCameraPermission();
            } else {
                isCameraPermissionGranted = true;
                scanFragmentView.addCamera();
                scanFragmentView.showOrHideCrosshair(getResources().getConfiguration().orientation);
            }
        }
    }

    /**
     * On a grant the camera is added, but showOrHideCrosshair is not called as in onStart. On a
     * decline only a toast shows, and the next onStart asks again.
     */
    private void requestCameraPermission() {
        PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
            @Override
            public void onGranted() {
                isCameraPermissionGranted = true;
                scanFragmentView.addCamera();
            }

            @Override
            public void onDeclined(HashMap<Boolean, List<String>> declinedPermissions) {
                Toast.makeText(getActivity(),
                               mTrHelper.find("camera_nav.no_access"), Toast.LENGTH_SHORT).show();
            }
        }, Manifest.permission.CAMERA);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The camera is rebuilt so its preview matches the new orientation, and only when
        // permission was already confirmed.
        if (hasCamera && isCameraPermissionGranted) {
            scanFragmentView.addCamera();
            scanFragmentView.showOrHideCrosshair(newConfig.orientation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentActive = true;
        if (scanFragmentView == null) {
            return;
        }
        if(!isActivationScanFragment) {
            scanFragmentView.setOnUrlRequestedListener(webViewPageListener);

            if (scanFragmentView.getWebView() != null) {
                scanFragmentView.getWebView().onResume();
            }

            // Loaded after the listener is set, so URLs raised by the script are handled.
            scanFragmentView.loadJs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentActive = false;
        if (scanFragmentView == null) {
            return;
        }
        // Undoes onResume: JS is released and the listener removed before the web view pauses.
        scanFragmentView.releaseJs();
        scanFragmentView.setOnUrlRequestedListener(null);
        if (scanFragmentView.getWebView() != null) {
            scanFragmentView.getWebView().onPause();
        }
    }

    @Override
    public void onStop() {
        if (hasCamera) {
            // Released before super.onStop, while the view still holds the camera.
            scanFragmentView.releaseCamera();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released before the null check, so the detector is freed even when no view was created.
        barcodeDetector.release();
        if (scanFragmentView == null) {
            return;
        }
        scanFragmentView.setWebViewInactive();
    }

    /**
     * Null when no view was created.
     */
    public WebView getWebView() {
        if(scanFragmentView != null) {
            return scanFragmentView.getWebView();
        } else {
            return null;
        }
    }

    protected void handlePrireRoUrl(String url) {
        if (url == null) {
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Only prirero: URLs are handled. setcrosshaircolor is applied here, and every other
            // function runs against this fragment. Errors are logged and never reach the web view.
            if("prirero".equals(scheme)) {
                // The same URL is parsed again as a PrireRoUri to read its function and authority.
                PrireRoUri smUri = PrireRoUri.parse(url);
                PrireRoFunction function = smUri.getFunction();
                String authority = smUri.getAuthority();
                if ("setcrosshaircolor".equals(authority)) {
                    colorizeCameraCrosshairs(function.getParameters());
                } else {
                    function.execute(this);
                }
            }
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to execute target url: " + url, e);
        }
    }

    private void colorizeCameraCrosshairs(Map<String, Object> parameters) {
        // A non-String color throws ClassCastException, which the catch in handlePrireRoUrl logs.
        String color = (String) parameters.get("color");
        // Passed to the view as is; only color is cast.
        Object forColor = parameters.get("for");
        scanFragmentView.colorizeCameraCrosshairs(color, forColor);
    }

    /**
     * Trims the code and exposes it as "result" to the Scan events. For example, "  ABC123\n" is
     * delivered as "ABC123". It is called on the UI thread.
     */
    protected void runScanEvents(String code) {
        // lookup onScan events

        code = code.trim();
        RenderValues vals = new RenderValues();
        vals.put("result", code);
        executeEvents(NavEvent.NavEventType.Scan, vals);
    }

    public Handler getReschedulePreviewHandler() {
        return reschedulePreviewHandler;
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the fragment. Each
     * RUN_PREVIEW arms the callback for exactly one more frame.
     */
    protected final Handler reschedulePreviewHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (scanFragmentView == null || !isFragmentActive) {
                return;
            }
            if (msg.what == RUN_PREVIEW) {
                scanFragmentView.setOneShotPreviewCallback(qrCodeReaderCallback);
            }
        }
    };

    private class QrCodeReaderCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            // Decoding runs off the preview callback thread. The next frame is requested only from
            // onSuccess.
            new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception {
                    if (barcodeDetector.isOperational()) {
                        scanWithGoogleVision(data, camera);
                    } else { getActivity().runOnUiThread(() -> Toast.makeText(mApp, "BarcodeDetector is NOT operational", Toast.LENGTH_SHORT).show()); }
                }

                @Override
                protected void onSuccess() {
                    super.onSuccess();
                    reschedulePreviewHandler.sendEmptyMessage(RUN_PREVIEW);
                }
            }.execute();
        }

        private void scanWithGoogleVision(final byte[] data, final Camera camera) {
            // The preview size is needed to turn the raw preview bytes into a bitmap; if
            // conversion yields null, the frame is skipped.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size imageSize = parameters.getPreviewSize();

            //converting frame byte[] to Bitmap:
            Bitmap image = ImageHelper.previewImageToBitmap(data, imageSize.width, imageSize.height);
            if (image == null) {
                return;
            }

            Frame frame = new Frame.Builder().setBitmap(image).build();

            SparseArray<Barcode> barcodes = barcodeDetector.detect(frame);

            // When several barcodes are found in one frame, only the first is used.
            if (barcodes.size() > 0) {
                runScanEventsOnNewCode(barcodes.valueAt(0).rawValue);
            }
        }

        private void runScanEventsOnNewCode(final String decodedCode) {
            // The same code seen again in later frames is ignored, so events fire once per
            // distinct code.
            if (!lastCodeScanned.equalsIgnoreCase(decodedCode)) {
                // if the code has changed, activate the webview
                scanFragmentView.setWebViewActive();
                lastCodeScanned = decodedCode;

             // must be executed on UI thread
             getActivity().runOnUiThread(() -> {
                    getScanNavFragment().runScanEvents(getScanNavFragment().lastCodeScanned);
             });
            }
        }

        private ScanNavFragment getScanNavFragment() {
            return ScanNavFragment.this;
        }
    }

    /**
     * Reload is a no-op here; scanning is driven by the camera loop.
     */
    @Override
    protected void onReloadTriggered() {
    }
}
