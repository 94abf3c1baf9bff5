/*
 * Builds and drives the scan screen: a camera preview with crosshairs, an optional web view above
 * or below it, and an optional QR code image that can be enlarged. The constructor creates the
 * view holder, and setupViews either only sets the activation text (for ActivateScanFragment) or
 * reads the camera config, inserts a pooled web view sized and placed from the data source, and
 * renders the QR code in a SimpleTask. addCamera runs OpenCamera, which drops any existing
 * preview, opens the camera, sizes a new preview to the container and reveals it with a circular
 * animation. loadJs and releaseJs hand the nav doc's lifecycle scripts to the web view, and the
 * hideCrosshair field keeps the configured choice so later orientation changes still respect it.
 */
package com.prirero.android.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.VisibleForTesting;

import com.google.zxing.BarcodeFormat;
import com.prirero.android.R;
import com.prirero.android.camera.ui.CameraPreview;
import com.prirero.android.camera.ui.CrosshairsView;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.ActivateScanFragment;
import com.prirero.android.fragments.AlertDialogFragment;
import com.prirero.android.fragments.ScanNavFragment;
import com.prirero.android.helpers.ActivationHelper;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.QREncoder;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.WebViewPool;

import java.util.HashMap;
import java.util.Map;

public class ScanFragmentView extends NavFragmentView<WebViewNavDoc, ScanNavFragment> {
    /**
     * Shared pool from which showWebView takes the web view, passing the rendered URL, headers,
     * cache flag and container id.
     */
    protected static final WebViewPool mWebViewPool = WebViewPool.getInstance();
    /**
     * Set only from the data source's camera config key "hide_crosshair"; once true,
     * showOrHideCrosshair hides the crosshairs whatever the orientation.
     */
    private boolean hideCrosshair;

    public ScanFragmentView(ScanNavFragment fragment, WebViewNavDoc doc, View view) {
        super(fragment, doc, view);
        holder = new ScanViewHolder(view);
        // The activity is kept in a field declared further down; OpenCamera uses it to build each
        // CameraPreview and to show its failure toast.
        context = getFragment().getActivity();
    }

    protected ScanViewHolder holder;

    @Override
    public ScanViewHolder getViewHolder() {
        return holder;
    }

    @Override
    public void setupViews() {
        // An activation scan shows only translated text; camera config, web view and QR code are
        // all skipped.
        if (getFragment() instanceof ActivateScanFragment) {
            holder.actvationText.setText(ActivationHelper.translateBranding("instantiation.scan.text"));
        } else {
            loadCameraConfig();
            showWebView();
            showQrContainer();
        }
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        // Base theming still runs first; the error is only logged, and nothing is thrown.
        PrireRoLog.e(TAG, "Trying to use theming, but expected no theming for : " + getClass().getSimpleName());
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    public void addCamera() {
        // Each call replaces the current preview, since OpenCamera's onPreExecute hides and
        // releases any existing one before creating a new one.
        new OpenCamera().executeSerial();
    }

    protected Context context;

    @SuppressLint("SetJavaScriptEnabled")
    public void loadJs() {
        // No web view exists when the data source has none or for an activation scan, so this
        // returns silently.
        if (holder.webview == null) {
            return;
        }

        holder.webview.getSettings().setJavaScriptEnabled(true);

        String onload = getNavDoc().getOnLoadJs();
        String willAppear = getNavDoc().getWillAppearJs();
        String didAppear = getNavDoc().getDidAppearJs();

        holder.webview.setOnLoadJs(onload);
        holder.webview.setWillAppearJs(willAppear);
        holder.webview.setDidAppearJs(didAppear);

        // If the page has not finished loading, the scripts are only stored on the web view here.
        if (holder.webview.isPageLoaded()) {
            holder.webview.loadInitialJavascript();
        }
    }

    public void releaseJs() {
        if (holder.webview == null) {
            return;
        }

        // The disappear scripts are passed on before JavaScript is turned off. Each is sent only
        // if non-null, willDisappear first.
        String willDisappear = getNavDoc().getWillDisappearJs();
        String didDisappear = getNavDoc().getDidDisappearJs();

        if (willDisappear != null) {
            holder.webview.loadJavascript(willDisappear);
        }

        if (didDisappear != null) {
            holder.webview.loadJavascript(didDisappear);
        }

        holder.webview.getSettings().setJavaScriptEnabled(false);
    }

    public void showOrHideCrosshair(int orientation) {
        // Since && binds tighter than ||, this hides when the config asks for it, or on a
        // non-tablet in landscape; a tablet in landscape without the flag keeps the crosshairs.
        boolean hide = hideCrosshair || mApp.isTablet() == false && orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (hide) {
            hideCrosshair();
        } else {
            showCrosshair();
        }
    }

    private void hideCrosshair() {
        holder.cameraCrosshairs.setVisibility(View.GONE);
    }

    private void showCrosshair() {
        holder.cameraCrosshairs.setVisibility(View.VISIBLE);
    }

    public void colorizeCameraCrosshairs(String color, Object strokeWidth) {
        // Falls back to green when the color string cannot be parsed, and the stroke width may be
        // any type, with 5 given to CouchTyper as the default.
        Integer androidColor = getThemeHelper().parseColor(color, Color.GREEN);
        long strokePx = CouchTyper.toLong(strokeWidth, 5L);
        holder.cameraCrosshairs.colorize(androidColor, strokePx);
    }

    public void displayNoCameraDialog() {
        TrHelper tr = TrHelper.getInstance();
        // Title and message use translateWithoutOverride while the button label comes straight
        // from TrHelper; "nocamera" is the fragment tag.
        String title = translateWithoutOverride("camera.required");
        String message = translateWithoutOverride("camera.scan_requires_camera");
        String ok = tr.find("general.ok");
        AlertDialogFragment dialog = new AlertDialogFragment();

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setSingleButton(ok);
        dialog.show(getFragmentManager(), "nocamera");
    }

    public void releaseCamera() {
        // No preview exists until OpenCamera has run once, so this is a no-op before then.
        if (holder.cameraPreview == null) {
            return;
        }
        holder.cameraPreview.release();
    }

    public PrireRoWebView getWebView() {
        return holder.webview;
    }

    public void setOneShotPreviewCallback(Camera.PreviewCallback previewCallback) {
        // Silently ignored when no preview has been created yet.
        if (holder.cameraPreview != null) {
            holder.cameraPreview.setOneShotPreviewCallback(previewCallback);
        }
    }

    public void showCameraPreview(boolean show) {
        holder.cameraContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showBigQrCode(boolean show) {
        if (show) {
            holder.qrContainerScreen.setVisibility(View.VISIBLE);
        } else {
            holder.qrContainerScreen.setVisibility(View.GONE);
        }
    }

    public void setOnUrlRequestedListener(PrireRoWebView.WebViewPageListener listener) {
        if (holder.webview != null) {
            holder.webview.setOnUrlRequestedListener(listener);
        }
    }

    public void setWebViewActive() {
        if (holder.webview != null) {
            holder.webview.setActive(true);
        }
    }

    public void setWebViewInactive() {
        if (holder.webview != null) {
            holder.webview.setActive(false);
        }
    }

    /*
     * Private Methods
     */


    private void loadCameraConfig() {
        DataSource ds = getNavDoc().getDataSource();
        if (ds != null && ds.getCamera() != null) {
            // Read only when both the data source and its camera map exist; otherwise the flag
            // stays false.
            hideCrosshair = CouchTyper.toBoolean(ds.getCamera().get("hide_crosshair"), false);
            if (hideCrosshair) {
                hideCrosshair();
            }
        }
    }

    private void showQrContainer() {
        final DataSource ds = getNavDoc().getDataSource();
        // Without a data source or QR code the whole QR container is hidden and no bitmap is
        // built.
        if (ds == null || ds.hasQRCode() == false) {
            holder.qrContainer.setVisibility(View.GONE);
            return;
        }

        // Only with a camera: tapping the small code toggles the preview (shown if it was gone,
        // hidden if visible) and always shows the big code; tapping the big code restores the
        // preview and hides the big one.
        if (DeviceHelper.hasCamera(getFragment().getActivity())) {
            holder.imageQr.setOnClickListener(v -> {
                showCameraPreview(holder.cameraContainer.getVisibility() == View.GONE);
                showBigQrCode(true);
            });
            holder.imageQrScreen.setOnClickListener(v -> {
                showCameraPreview(true);
                showBigQrCode(false);
            });
        }

        new SimpleTask() {
            private Bitmap bm;

            @Override
            protected void doInBackground() throws Exception {
                RenderValues values = new RenderValues();
                // The "img" QR mapping is a Mustache template, rendered with a fresh RenderValues.
                String input = MustacheHelper.execute(ds.getQRMapping("img"), values);
                QREncoder encoder = new QREncoder();

                try {
                    Point size = new Point();
                    getFragment().getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                    // The code's side is a quarter of the shorter display side; for a 1080x1920
                    // display that is 1080 / 4 = 270.
                    int dimension = size.x > size.y ? size.y : size.x;
                    bm = encoder.encodeAsBitmap(input, BarcodeFormat.QR_CODE, dimension /4);
                } catch (Exception e) {
                    // On failure it retries at a fixed 200; if that also fails bm becomes null and
                    // the first exception is logged.
                    try {
                        bm = encoder.encodeAsBitmap(input, BarcodeFormat.QR_CODE, 200);
                    } catch (Exception e1) {
                        PrireRoLog.e(TAG, "Unable to set bitmap for QR code image view!", e);
                        bm = null;
                    }
                }
            }

            @Override
            protected void onSuccess() {
                // Both images get the same bitmap, which may be null after both encodings failed;
                // only the small image is made visible here.
                holder.imageQr.setImageBitmap(bm);
                holder.imageQrScreen.setImageBitmap(bm);
                holder.imageQr.setVisibility(View.VISIBLE);
            }
        }.execute();
    }


    private void showWebView() {
        // Instantiation scan does not load webviews
        if (getFragment() instanceof ActivateScanFragment) {
            return;
        }

        DataSource ds = getNavDoc().getDataSource();
        // holder.webview stays null in this case, which the null checks in the public web view
        // methods rely on.
        if (ds == null || ds.hasWebview() == false) {
            holder.webviewContainer.setVisibility(View.GONE);
            return;
        }

        String webviewUrl = ds.getWebviewSource();
        RenderValues values = new RenderValues();
        webviewUrl = MustacheHelper.execute(webviewUrl, values);

        // Headers stay null when the data source has none; otherwise keys and values are rendered
        // as templates, with values turned into text by String.valueOf, so a null value becomes
        // "null".
        Map<String, String> headers = null;
        Map<String, Object> dsHeaders = ds.getWebviewHeaders();
        if (dsHeaders != null) {
            headers = new HashMap<>(dsHeaders.size());
            for (Map.Entry<String, Object> entry : dsHeaders.entrySet()) {
                String key = MustacheHelper.execute(entry.getKey(), values);
                String value = MustacheHelper.execute(String.valueOf(entry.getValue()), values);
                headers.put(key, value);
            }
        }
        holder.webview = mWebViewPool.getWebView(getFragment().getActivity(), webviewUrl, headers, getNavDoc().shouldCache(), R.id.scan_webview_container);

        // Dual-pane mode uses the tablet height and other modes the phone height, each falling
        // back to the generic height when null.
        String webheight = null;
        if (mApp.isDualPanes()) {
            webheight = ds.getWebviewHeightTablet();
        } else {
            webheight = ds.getWebviewHeightPhone();
        }
        if (webheight == null) {
            webheight = ds.getWebviewHeight();
        }
        if (webheight != null) {
            webheight = webheight.trim();
            // A "pt" height goes through DeviceHelper.toDensity and is truncated to int; an
            // unparseable number leaves the layout height as it was.
            if (webheight.endsWith("pt")) {
                Float points = CouchTyper.toFloat(webheight.substring(0, webheight.length() - "pt".length()));
                if (points != null) {
                    int pixels = (int) DeviceHelper.toDensity(points);
                    ViewGroup.LayoutParams params = holder.webviewContainer.getLayoutParams();
                    params.height = pixels;
                    holder.webviewContainer.setLayoutParams(params);
                }
            } else if (webheight.endsWith("%")) {
                // A "%" height is a share of the screen container's height, applied once that
                // height is known; "40%" of 1500 gives 600. Other suffixes are ignored.
                Float percentage = CouchTyper.toFloat(webheight.substring(0, webheight.length() - "%".length()));
                if (percentage != null) {
                    AppHelper.INSTANCE.waitViewHeight(holder.screenContainer, h -> {
                        Float percent = percentage / 100;
                        int height = (int) (h * percent);
                        ViewGroup.LayoutParams params = holder.webviewContainer.getLayoutParams();
                        params.height = height;
                        holder.webviewContainer.setLayoutParams(params);
                    });
                }
            }
        }

        String webviewPosition = ds.getWebviewPosition();

        // Matched case-insensitively; removing and re-adding makes the container the root's last
        // child, and the alignment rule is switched from top to bottom. The casts require the root
        // view to be a ViewGroup with RelativeLayout params on the container.
        if (webviewPosition != null && webviewPosition.equalsIgnoreCase("bottom")) {
            ((ViewGroup) holder.container).removeView(holder.webviewContainer);
            ((ViewGroup) holder.container).addView(holder.webviewContainer);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.webviewContainer.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            holder.webviewContainer.setLayoutParams(params);
        }

        // Needs holder.webview to be set, which the pool call above has just done.
        disableWebViewScrollingEventually(getNavDoc());

        // The web view is attached only after the container has been sized and placed.
        holder.webviewContainer.addView(holder.webview);
        holder.webviewContainer.setVisibility(View.VISIBLE);
    }

    @VisibleForTesting
    public void disableWebViewScrollingEventually(final WebViewNavDoc navDoc) {
        // A missing or false "scroll_enabled" turns off both scrollbars and consumes every move
        // event, so the page cannot be dragged while taps still reach it.
        Object scrollEnabled = navDoc.getDataSource().getWebview().get("scroll_enabled");
        if (scrollEnabled == null || !CouchTyper.toBoolean(scrollEnabled)) {
            holder.webview.setVerticalScrollBarEnabled(false);
            holder.webview.setHorizontalScrollBarEnabled(false);
            holder.webview.setOnTouchListener((view, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        }
    }

    /**
     * Replaces the camera preview: views are prepared first, the camera is opened and a size
     * chosen in doInBackground, and onSuccess attaches and reveals the preview.
     */
    private class OpenCamera extends SimpleTask {
        private Camera.Size size;

        @Override
        protected void onPreExecute() {
            // The old preview starts its hide animation and its camera is released before it is
            // dropped.
            if (holder.cameraPreview != null) {
                hidePreviewAnimation(holder.cameraPreview);
                releaseCamera();
            }
            showProgressBar();
            if (holder.cameraContainer != null) {
                holder.cameraContainer.removeView(holder.cameraPreview);
                // A fresh preview fills its parent until the camera size is known in onSuccess.
                holder.cameraPreview = new CameraPreview(context, null);
                holder.cameraPreview.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        @Override
        protected void doInBackground() throws Exception {
            holder.cameraPreview.open();

            // The best size comes from the container's measured size; the fragment's
            // reschedule-preview handler is then signalled.
            this.size = holder.cameraPreview.getBestHolderSize(holder.cameraContainer.getMeasuredWidth(), holder.cameraContainer.getMeasuredHeight());
            getNavFragment().getReschedulePreviewHandler().sendEmptyMessage(1);
        }

        @Override
        protected void onSuccess() {
            // A detached fragment has no activity, so nothing is attached.
            if (getFragment().getActivity() == null) {
                return;
            }

            // With no usable size a toast is shown and the new preview is never added to the
            // container.
            if (size == null) {
                Toast.makeText(context, "Impossible to open the camera, please try again!", Toast.LENGTH_SHORT).show();
                return;
            }

            // The preview gets the camera's exact size rather than filling the container.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.width, size.height);

            holder.cameraPreview.setLayoutParams(params);
            // Kept invisible so the circular reveal can show it.
            holder.cameraPreview.setVisibility(View.INVISIBLE);

            // Detached from any earlier parent first, because addView fails on a view that already
            // has one.
            if (holder.cameraPreview.getParent() != null) {
                ((ViewGroup) holder.cameraPreview.getParent()).removeView(holder.cameraPreview);
            }

            // Index 0 places the preview below the container's other children.
            holder.cameraContainer.addView(holder.cameraPreview, 0);
            //Keep the camera preview hidden for .1 sec before the reveal animation
            holder.cameraPreview.postDelayed(() -> {
                hideProgressBar();
                showPreviewAnimation(holder.cameraPreview);
            }, 100);
        }
    }

    private void showPreviewAnimation(View previewView) {
        if (previewView == null) {
            return;
        }
        try {
            // Get the center for the clipping circle
            final int cx = (previewView.getLeft() + previewView.getRight()) / 2;
            final int cy = (previewView.getTop() + previewView.getBottom()) / 2;

            // Get the final radius for the clipping circle
            final int finalRadius = Math.max(previewView.getWidth(), previewView.getHeight());
            AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    previewView.setVisibility(View.VISIBLE);
                }
            };
            // A circular reveal cannot start on a detached view, so such a view is simply made
            // visible.
            if (previewView.isAttachedToWindow()) {
                Animator anim = ViewAnimationUtils.createCircularReveal(previewView, cx, cy, 0, finalRadius);
                // Grows from radius 0 over 400 ms; the view turns visible when the animation
                // starts.
                anim.setDuration(400L);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.addListener(listener);
                anim.start();
            } else {
                previewView.setVisibility(View.VISIBLE);
            }
        } catch (IllegalStateException e) {
            PrireRoLog.e(TAG, "Unable to start animation", e);
        }
    }

    private void hidePreviewAnimation(final View previewView) {
        if (previewView == null) {
            return;
        }

        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                previewView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        };
        try {
            // Get the center for the clipping circle
            int cx = (previewView.getLeft() + previewView.getRight()) / 2;
            int cy = (previewView.getTop() + previewView.getBottom()) / 2;

            // Get the final radius for the clipping circle
            int finalRadius = Math.max(previewView.getWidth(), previewView.getHeight());
            // Reverse reveal from the full radius down to 0 over 600 ms, after which the view is
            // set invisible; an IllegalStateException is logged and leaves the view as it was.
            Animator anim = ViewAnimationUtils.createCircularReveal(previewView, cx, cy, finalRadius, 0);
            anim.setDuration(600L);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(listener);
            anim.start();

        } catch (IllegalStateException e) {
            PrireRoLog.e(TAG, "Unable to start animation", e);
        }
    }

    /**
     * Views looked up once from the root; webview and cameraPreview are not final because
     * showWebView and OpenCamera assign them later.
     */
    public class ScanViewHolder extends NavFragmentViewHolder {
        public PrireRoWebView webview;
        public final ViewGroup screenContainer;
        public final ViewGroup cameraContainer;
        public final CrosshairsView cameraCrosshairs;
        public final View container;
        public final ImageView imageQr;
        public final ImageView imageQrScreen;
        public final ViewGroup qrContainer;
        public final ViewGroup qrContainerScreen;
        public final ViewGroup webviewContainer;
        public final TextView actvationText;
        public CameraPreview cameraPreview;

        public ScanViewHolder(View v) {
            super(v);

            screenContainer = v.findViewById(R.id.container);
            cameraContainer = v.findViewById(R.id.camera_container);
            cameraCrosshairs = v.findViewById(R.id.camera_crosshairs);
            container = v;
            imageQr = v.findViewById(R.id.image_qr_code);
            imageQrScreen = v.findViewById(R.id.image_qr_code_screen);
            qrContainer = v.findViewById(R.id.qr_container);
            qrContainerScreen = v.findViewById(R.id.qr_container_screen);
            webviewContainer = v.findViewById(R.id.scan_webview_container);
            actvationText = v.findViewById(R.id.scan_text);
        }
    }
}
