/*
 * Shows a nav page as a transparent web view from a shared pool, drawn over a camera preview. The
 * constructor loads the web view at once. The page URL and request headers are Mustache-rendered,
 * and the nav doc's lifecycle scripts are attached. addCamera posts an OpenCamera task, which
 * releases any previous preview and builds a new back-camera preview. The task opens the camera
 * off the UI thread, sizes the preview to the container and fades it in with a circular reveal.
 * The nav fragment is told when loading starts and finishes. The view holder carries the web view
 * and preview shared by these methods.
 */
package com.prirero.android.ui.views;

import android.animation.Animator;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.prirero.android.R;
import com.prirero.android.camera.ui.CameraPreview;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.VrNavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.WebViewPool;

import java.util.HashMap;
import java.util.Map;

public class VrFragmentView extends NavFragmentView<WebViewNavDoc, VrNavFragment> {


    protected VrFragmentView.VrViewHolder vrViewHolder;
    /**
     * A static pool shared by all instances. Web views are obtained from it instead of being
     * inflated here.
     */
    protected static final WebViewPool mWebViewPool = WebViewPool.getInstance();
    protected Camera camera;
    protected final String BACK_CAMERA = "back";
    /**
     * Set only after the camera opens successfully in doInBackground.
     */
    protected boolean mCameraEnabled;

    public VrFragmentView(VrNavFragment fragment, WebViewNavDoc navDoc, View rootView) {
        super(fragment, navDoc, rootView);
        this.vrViewHolder = new VrFragmentView.VrViewHolder(rootView);
        setupViews();
    }

    @Override
    public void setupViews() {
        this.setupWebView();
    }

    /**
     * Renders the URL and headers against an empty RenderValues, so templates only resolve to
     * whatever the renderer gives empty vars.
     */
    public void setupWebView() {

        final RenderValues vars = new RenderValues();

        String url = MustacheHelper.execute(getNavDoc().getUrl(), vars);

        Map<String, String> headers = null;
        Map<String, Object> reqHeaders = ((WebViewNavDoc) getNavDoc()).getRequestHeaders();

        if (reqHeaders != null) {
            // Each header key and value is rendered. Values are turned into strings by
            // concatenation, so a null value becomes the text "null". With no request headers,
            // null is passed to the pool.
            headers = new HashMap<>(reqHeaders.size());

            for (Map.Entry<String, Object> e : reqHeaders.entrySet()) {
                headers.put(MustacheHelper.execute(e.getKey(), vars), MustacheHelper.execute(e.getValue() + "", vars));
            }
        }

        // The pool receives the URL, headers, cache flag and container id, and may hand back a
        // reused web view.
        final PrireRoWebView webview = mWebViewPool.getWebView(getFragment().getActivity(), url, headers, shouldCache(), R.id.nav_vr_webview_container);

        //set transparent background color
        webview.setBackgroundColor(Color.TRANSPARENT);

        // The view fills its container, and its transparent background lets the camera preview
        // show through.
        webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vrViewHolder.webView = webview;
        this.vrViewHolder.webviewContainer.addView(webview);
        // The nav fragment is told when loading finishes through the progress listener, and when
        // it starts immediately after.
        webview.setProgressListener(() -> VrFragmentView.this.navFragment.loadingFinished());
        navFragment.loadingStarted(url);
        // Must follow the webView assignment above; loadJs returns early while webView is null.
        loadJs();
    }


    @Override
    public NavFragmentView.NavFragmentViewHolder getViewHolder() {
        return vrViewHolder;
    }


    /**
     * False when there is no nav doc.
     */
    protected boolean shouldCache() {
        return getNavDoc() != null && getNavDoc().shouldCache();
    }

    public void releaseCamera() {

        if (this.vrViewHolder.cameraPreview == null) {
            return;
        }

        this.vrViewHolder.cameraPreview.release();


    }


    /**
     * Assumes cameraPreview is non-null. OpenCamera calls this right after creating the preview.
     */
    public void setupCamera() {

        this.vrViewHolder.cameraPreview.setVisibility(View.VISIBLE);
        this.vrViewHolder.cameraPreview.setCameraIndex(CameraPreview.CameraType.fromString(BACK_CAMERA).index);
    }

    public void addCamera() {
        // Posting defers the task until the container has been through layout, so doInBackground
        // can read its measured size.
        this.vrViewHolder.cameraContainer.post(() -> new OpenCamera().executeSerial());

    }

    /**
     * Replaces the camera preview. onPreExecute tears down the old one and builds a new one,
     * doInBackground opens the camera and picks a size, and onSuccess adds the preview and reveals
     * it. The size field carries the result from the background step to onSuccess.
     */
    public class OpenCamera extends SimpleTask {

        private Camera.Size size;


        @Override
        protected void onPreExecute() {


            // The old preview is animated out and released before a new one is made.
            if (vrViewHolder.cameraPreview != null) {
                hidePreviewAnimation(vrViewHolder.cameraPreview);
                releaseCamera();
            }


            showProgressBar();

            if (vrViewHolder.cameraContainer != null) {
                // Removes the old preview before replacing the reference. After this, only the new
                // instance is tracked.
                vrViewHolder.cameraContainer.removeView(vrViewHolder.cameraPreview);
                vrViewHolder.cameraPreview = new CameraPreview(VrFragmentView.this.getFragment().getActivity(), null);
                vrViewHolder.cameraPreview.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                setupCamera();
            }


        }

        @Override
        protected void doInBackground() throws Exception {

            vrViewHolder.cameraPreview.open();
            mCameraEnabled = true;

            // Picks a preview size for the container's measured width and height. A null result
            // makes onSuccess skip showing the preview.
            size = vrViewHolder.cameraPreview.getBestHolderSize(vrViewHolder.cameraContainer.getMeasuredWidth(), vrViewHolder.cameraContainer.getMeasuredHeight());
        }

        @Override
        protected void onSuccess() {

            // Stops if the fragment lost its activity while the camera was opening, or if no size
            // was found.
            if (getFragment().getActivity() == null || size == null) {
                return;
            }

            RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(size.width, size.height);
            cameraParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            vrViewHolder.cameraPreview.setLayoutParams(cameraParams);
            vrViewHolder.cameraPreview.setVisibility(View.INVISIBLE);

            // Removes the preview if it is already attached, so adding it again does not fail.
            if (vrViewHolder.cameraContainer.getChildCount() > 0) {
                vrViewHolder.cameraContainer.removeView(vrViewHolder.cameraPreview);
            }

            // Index 0 puts the preview under any other children of the camera container.
            vrViewHolder.cameraContainer.addView(vrViewHolder.cameraPreview, 0);

            vrViewHolder.cameraPreview.setVisibility(View.INVISIBLE);

            // Posted so the reveal runs once the preview has been laid out at its new size. Its
            // width and height set the reveal's centre and radius.
            vrViewHolder.cameraContainer.post(() -> {
                hideProgressBar();

                showPreviewAnimation(vrViewHolder.cameraPreview);
            });

        }

        @Override
        protected void onError(Throwable t) {
            super.onError(t);
            hideProgressBar();
        }
    }

    /**
     * Marks the web view active and attaches the nav doc's load and appear scripts, with
     * JavaScript enabled. It returns early when there is no web view.
     */
    public void loadJs() {

        if (vrViewHolder.webView == null) {
            return;
        }

        setWebViewActive();

        String onLoadJs = getNavDoc().getOnLoadJs();
        String AppearJs = getNavDoc().getWillAppearJs();
        String DidAppearJs = getNavDoc().getDidAppearJs();


        vrViewHolder.webView.getSettings().setJavaScriptEnabled(true);
        vrViewHolder.webView.setOnLoadJs(onLoadJs);
        vrViewHolder.webView.setWillAppearJs(AppearJs);
        vrViewHolder.webView.setDidAppearJs(DidAppearJs);

        // Page already loaded: run the initial js now.
        if (vrViewHolder.webView.isPageLoaded()) {
            vrViewHolder.webView.loadInitialJavascript();
        }
    }

    /**
     * Runs the will-disappear script, then the did-disappear script, skipping either one if it is
     * null. This needs a non-null webView.
     */
    public void releaseJs() {

        String AppearJs = getNavDoc().getWillDisappearJs();
        String DidAppearJs = getNavDoc().getDidDisappearJs();

        if (AppearJs != null)
            vrViewHolder.webView.loadJavascript(AppearJs);

        if (DidAppearJs != null)
            vrViewHolder.webView.loadJavascript(DidAppearJs);


    }


    public void setWebViewActive() {
        vrViewHolder.webView.setActive(true);
    }

    public void setWebViewInactive() {
        vrViewHolder.webView.setActive(false);
    }


    public void setOnUrlRequestedListener(PrireRoWebView.WebViewPageListener onUrlRequestedListener) {
        if (vrViewHolder.webView != null) {
            vrViewHolder.webView.setOnUrlRequestedListener(onUrlRequestedListener);
        }

    }

    public PrireRoWebView getWebView() {
        return vrViewHolder.webView;
    }


    protected class VrViewHolder extends NavFragmentViewHolder {

        protected final RelativeLayout cameraContainer;
        public CameraPreview cameraPreview;
        protected final FrameLayout webviewContainer;
        protected PrireRoWebView webView;

        public VrViewHolder(View view) {
            super(view);
            this.cameraContainer = (RelativeLayout) view.findViewById(R.id.camera_container);
            this.webviewContainer = (FrameLayout) view.findViewById(R.id.webview_container);
        }
    }

    /**
     * Grows a circle from the view's centre up to its larger dimension over 400 ms. For a
     * 1080x1920 view, the centre is (540, 960) and the end radius is 1920. The view becomes
     * visible when the animation starts.
     */
    private void showPreviewAnimation(final View view) {
        if (view == null)
            return;

        try {


            // animate reveal
            int cx = view.getWidth() / 2;
            int cy = view.getHeight() / 2;
            int x = Math.max(view.getWidth(), view.getHeight());
            Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            };

            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, x);
            anim.setDuration(400);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(animatorListener);
            anim.start();
        } catch (IllegalStateException e) {
            PrireRoLog.e(TAG, "Unable to start animation", e);
        }
    }

    /**
     * The reverse of showPreviewAnimation: the circle shrinks from max(width, height) to 0 over
     * 600 ms, and the view is set INVISIBLE when the animation ends.
     */
    private void hidePreviewAnimation(final View view) {
        if (view == null)
            return;

        Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        };

        try {
            int cx = view.getWidth() / 2;
            int cy = view.getHeight() / 2;
            int initialRadius = Math.max(view.getWidth(), view.getHeight());

            Animator anim =
                    ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, 0);


            anim.setDuration(600);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(animationListener);
            anim.start();
        } catch (IllegalStateException e) {
            PrireRoLog.e(TAG, "Unable to start animation", e);
        }
    }

}
