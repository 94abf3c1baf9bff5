/*
 * Renders event pages in a WebView and serves requests for the active event database's host from
 * that database instead of the network. loadUrlWithAuthCheck sets up HTTP auth and the JavaScript
 * bridge and starts the load. After each page finishes, injected script wraps XMLHttpRequest so
 * every send reports its method, headers and body to JsRequestsInterceptor. That call stores the
 * details in pendingRequestParams, and shouldInterceptRequest takes them back out when the same
 * request arrives. It answers with a LazyInputStream that queries the database only when first
 * read. Navigation to mailto, tel and "prirero" URLs is turned into intents or listener callbacks.
 */
package com.prirero.android.ui.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.fasterxml.jackson.core.type.TypeReference;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.DbResponse;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.CharacterCodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;

import timber.log.Timber;

public class PrireRoWebView extends WebView {

    protected static final String TAG = PrireRoWebView.class.getSimpleName();
    /**
     * Resolved once when the class loads; every database lookup below goes through this instance's
     * active event.
     */
    protected static final PrireRoApplication app = PrireRoApplication.getInstance();

    public static final String CLEAR_PAGE = "about:blank";

    /**
     * Set only in onPageFinished, so getUrl returns null until the first page has finished
     * loading.
     */
    protected String url;
    protected String willAppearJs;
    protected String onLoadJs;
    protected String didAppearJs;

    protected Map<String, String> headers;

    protected boolean pageLoaded = false;
    protected boolean active = false;

    protected LoadProgressListener progressListener;
    protected WebViewPageListener webViewPageListener;
    protected Disposable subscribe;
    /**
     * Keyed by the absolute request URL, including its fragment. Written from the JavaScript
     * bridge and read by shouldInterceptRequest, so a concurrent map is used. Each entry is
     * removed when its request is intercepted.
     */
    protected Map<String, RequestParameters> pendingRequestParams = new ConcurrentHashMap<>();

    public PrireRoWebView(final Context context) {
        this(context, null);
    }

    public PrireRoWebView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public PrireRoWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    public void clearView() {
        // Calls super.loadUrl directly, so the blank page is loaded without auth setup or
        // interceptor registration. setPageLoaded(false) resets the flag without notifying
        // progressListener, because only a true value notifies it.
        super.loadUrl(CLEAR_PAGE);

        setPageLoaded(false);
        setScrollX(0);
        setScrollY(0);
    }

    @Override
    public void onResume() {
        // Cancel previously planned point ( probably from previous onPause() )
        if (subscribe != null) {
            subscribe.dispose();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // The real pause is deferred by three seconds and then run on the main thread. The
        // Disposable is kept so that onResume can cancel it.
        subscribe = Completable.fromAction(() -> {
        }).delay(3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            super.onPause();
            Timber.i("Webview is paused, updates of ui are disabled until next resume");
        });
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public void setProgressListener(final LoadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public WebViewPageListener getOnUrlRequestedListener() {
        return webViewPageListener;
    }

    protected void setUrl(final String url) {
        this.url = url;
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public void loadInitialJavascript() {
        // The three snippets run in this fixed order: will-appear, on-load, did-appear. Null
        // snippets are skipped. evaluateJavascript runs asynchronously, and its results are
        // discarded.
        if (willAppearJs != null) {
            loadJavascript(willAppearJs);
        }
        if (onLoadJs != null) {
            loadJavascript(onLoadJs);
        }
        if (didAppearJs != null) {
            loadJavascript(didAppearJs);
        }
    }

    public void loadJavascript(String js) {
        evaluateJavascript(js, null);
    }

    public void setWillAppearJs(final String jsMethod) {
        willAppearJs = jsMethod;
    }

    public void setOnLoadJs(final String jsMethod) {
        onLoadJs = jsMethod;
    }

    public void setDidAppearJs(final String jsMethod) {
        didAppearJs = jsMethod;
    }

    public void setOnUrlRequestedListener(final WebViewPageListener onUrlRequestedListener) {
        webViewPageListener = onUrlRequestedListener;
    }

    public void loadUrlWithAuthCheck(final String url, final Map<String, String> headers) {

        // The host is rewritten before checkHttpAuth, so credentials are registered for the
        // rewritten host.
        String updatedUrl = replaceLocalhostInUrlEventually(url);

        checkHttpAuth(updatedUrl);

        this.headers = headers;

        // The injected XMLHttpRequest wrappers call window.interceptor, so this name must match
        // the name used in injectJs.
        addJavascriptInterface(new JsRequestsInterceptor(), "interceptor");

        if (headers != null) {
            loadUrl(updatedUrl, headers);
        } else {
            loadUrl(updatedUrl);
        }
    }

    /**
     * Replace localhost to actual CBL host
     */
    @VisibleForTesting
    public String replaceLocalhostInUrlEventually(final String url) {
        if (url.startsWith("http://localhost")) {
            return url.replaceFirst("http://localhost", "http://0.0.0.0:54236");
        } else {
            return url;
        }
    }

    protected void checkHttpAuth(final String urlString) {
        try {
            final URL url = new URL(urlString);
            String UrlHostPort = "";
            // A URL with no user info makes getUserInfo return null, and a user info without a
            // colon leaves userPassword[1] out of range. Both cases end in the catch, which only
            // logs. With "a:b:c" the password is "b".
            final String[] userPassword = url.getUserInfo().split(":");

            if (url.getProtocol().equals("http")) {
                UrlHostPort = ":80";
            } else if (url.getProtocol().equals("https")) {
                UrlHostPort = ":443";
            }

            setHttpAuthUsernamePassword(url.getHost() + UrlHostPort, "server", userPassword[0],
                    userPassword[1]);
        } catch (final Exception e) {
            PrireRoLog.w(TAG, "Unable to apply auth params");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initialize() {
        setWebChromeClient(new PrireRoChromeClient());
        setWebViewClient(new PrireRoWebViewClient());
        setOverScrollMode(OVER_SCROLL_NEVER);

        // LOAD_NO_CACHE makes every load go through shouldInterceptRequest again instead of the
        // HTTP cache. A text zoom of 100 keeps the system font scale from changing page layout.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setTextZoom(100);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setDomStorageEnabled(true);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setHapticFeedbackEnabled(true);
        setClickable(true);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // setWebContentsDebuggingEnabled is static, so this preference applies to every WebView in
        // the process. It defaults to false.
        setWebContentsDebuggingEnabled(sharedPrefs.getBoolean("debugInProduction", false));

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_DOWN:
                            // Focus is requested on touch down and touch up so that page inputs
                            // can receive keyboard input.
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                } catch (Exception e) {
                    PrireRoLog.w(TAG, "Failed to request focus from webview");
                }
                // Returning false lets the WebView still handle the touch itself, including
                // scrolling and clicks.
                return false;
            }
        });
    }

    protected void setPageLoaded(final boolean pageLoaded) {
        this.pageLoaded = pageLoaded;

        // Only a transition to true notifies the listener. It fires on every finished page, not
        // just the first one.
        if (pageLoaded && progressListener != null) {
            progressListener.onLoadFinished();
        }
    }

    private void injectJs() {
        // Each guard checks whether the saved original exists, so running this again on later page
        // loads does not wrap the methods twice. open appends "#spotmefix" plus a random number to
        // the URL, which gives each request a distinct key in pendingRequestParams.
        loadUrl("javascript:if(!XMLHttpRequest.prototype.reallyOpen) {" +
                "XMLHttpRequest.prototype.reallyOpen=XMLHttpRequest.prototype.open;" +
                "XMLHttpRequest.prototype.open=function(method,url,async,user,password){" +
                "this._url = url + '#spotmefix' + Math.random(); this._headers={}; this._method = method; " +
                "this.reallyOpen(method,this._url,async,user,password);}}");

        loadUrl("javascript:if(!XMLHttpRequest.prototype.reallySetRequestHeader) {" +
                "XMLHttpRequest.prototype.reallySetRequestHeader=XMLHttpRequest.prototype.setRequestHeader;" +
                "XMLHttpRequest.prototype.setRequestHeader=function(key, value){" +
                "this._headers[key]=value; this.reallySetRequestHeader(key, value);}}");

        // interceptSend runs before the real send, so the request details are already stored when
        // the WebView asks shouldInterceptRequest for that URL.
        loadUrl("javascript:if(!XMLHttpRequest.prototype.reallySend) {" +
                "XMLHttpRequest.prototype.reallySend=XMLHttpRequest.prototype.send;" +
                "XMLHttpRequest.prototype.send=function(body){" +
                "window.interceptor.interceptSend(location.href, this._url, this._method, JSON.stringify(this._headers), body);" +
                "this.reallySend(body);" +
                "}}");
    }

    /**
     * Runs on the thread that reads the LazyInputStream, never inside shouldInterceptRequest
     * itself. Without captured parameters the request is a GET with no body and null headers.
     */
    protected static @WorkerThread
    InputStream readCblInputStreamInfoInner(String url, @Nullable RequestParameters requestParameters) throws IOException {
        InputStream bodyInputStream = null;
        if (requestParameters != null && requestParameters.getBody() != null) {
            bodyInputStream = new ByteArrayInputStream(
                    requestParameters.getBody().getBytes("UTF-8"));
        }
        String method = requestParameters != null ? requestParameters.getMethod() : "GET";
        Map<String, String> headers = requestParameters != null ? requestParameters.getHeaders() : null;
        // Until the event's initial load completes, app-script URLs are answered from the device
        // database. Every other request goes to the event database.
        final PrireRoDatabase eventDatabase = isAppScriptUrlWhenReplicationNotComplited(url) ?
                app.getActiveEvent().getDeviceDatabase() : getEventDatabase();
        final DbResponse dbResponse = eventDatabase.getRequestDbResponse(
                UrlBuilder.fromUrl(new URL(url)),
                method,
                bodyInputStream,
                headers);
        // Any status of 400 or more becomes an IOException. For example, a 404 produces "Response
        // 404/<message>, url: <url>", and the WebView sees the resource as failed.
        if (dbResponse.getStatusCode() >= 400) {
            throw new IOException("Response " + dbResponse.getStatusCode() + '/' + dbResponse.getStatusMessage() + ", url: " + url);
        }
        return dbResponse.getResponseInputStream();
    }

    private static PrireRoDatabase getEventDatabase() {
        return app.getActiveEvent().getEventDatabase();
    }

    private static boolean isAppScriptUrlWhenReplicationNotComplited(String url) throws CharacterCodingException {
        final PrireRoEvent activeEvent = app.getActiveEvent();
        // Once the initial load is complete, this is false for every URL, so only the prefix check
        // below routes requests to the device database.
        if (activeEvent.isInitialLoadCompleted()) {
            return false;
        }
        // Example prefix: "<db host URL>/_api/v1/eid/<eventId>/appscripts/". A request matches
        // only if it starts with this exact string.
        final String appScriptsUrl = activeEvent.getEventRemoteDatabase().getDbHostUrlBuilder().toUrlString() +
                "/_api/v1/eid/" + activeEvent.getEventId() + "/appscripts/";

        return url.startsWith(appScriptsUrl);
    }

    /**
     * Called through setPageLoaded(true) after each onPageFinished.
     */
    public interface LoadProgressListener {
        void onLoadFinished();
    }

    public interface WebViewPageListener {
        /**
         * Returning false blocks the navigation in shouldOverrideUrlLoading.
         */
        boolean checkUrlAllowed(String url);
        /**
         * Receives URLs starting with "prirero" from both navigations and resource loads.
         */
        void onPrireRoUrl(String url);
    }

    /**
     * Holds one XMLHttpRequest send captured by interceptSend. url duplicates the key it is stored
     * under in pendingRequestParams.
     */
    private class RequestParameters {
        private String url;
        private String method;
        private Map<String, String> headers;
        private String body;

        public RequestParameters(String url, String method, Map<String, String> headers, String body) {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.body = body;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }



    protected class JsRequestsInterceptor {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void interceptSend(String pageUrl, String url, String method, String headersJson, String body)
                throws URISyntaxException, IOException {
            // Requests from pages on any host other than the event database's are not recorded, so
            // they reach shouldInterceptRequest with no parameters.
            if (! getEventDatabase().getHost().equals(Uri.parse(pageUrl).getHost())) {
                return;
            }

            try {
                URI newUri = new URI(pageUrl).resolve(new URI(url));
                Map<String, String> headers = ObjectMapperFactory.getObjectMapper().readValue(headersJson, new TypeReference<Map<String, String>>(){});
                RequestParameters requestParameters = new RequestParameters(newUri.toString(), method, headers, body);
                pendingRequestParams.put(requestParameters.getUrl(), requestParameters);
            } catch (Exception e) {
                // If the headers JSON or a URI fails to parse, nothing is stored, and the request
                // is later served as a parameterless GET.
                PrireRoLog.e(TAG, "Impossible to parse url", e);
            }
        }

    }

    protected class PrireRoChromeClient extends WebChromeClient {

        @Override
        public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue,
                                  final JsPromptResult result) {
            // Confirms at once and returns true, so prompt() shows no dialog to the user.
            result.confirm();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            PrireRoLog.i(TAG, "[console message]: " + consoleMessage.message());
            // Returning true marks the message as handled after it has been written to the app
            // log.
            return true;
        }
    }

    /**
     * Defers the database query until the WebView first reads or closes the stream, so
     * shouldInterceptRequest returns without waiting for it.
     */
    private static class LazyInputStream extends InputStream {
        private final String url;
        private final RequestParameters requestParameters;
        private InputStream cblInputStream;

        public LazyInputStream(String url, RequestParameters requestParameters) {
            this.url = url;
            this.requestParameters = requestParameters;
        }

        @Override
        public int read() throws IOException {
            return getCblInputStream().read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return getCblInputStream().read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return getCblInputStream().read(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Closing a stream that was never read still runs the query, because close goes
            // through getCblInputStream.
            getCblInputStream().close();
        }

        /**
         * Synchronized so that concurrent reads run readCblInputStreamInfoInner exactly once and
         * share the result.
         */
        protected synchronized @WorkerThread
        InputStream getCblInputStream() throws IOException {
            try {
                if (cblInputStream == null) {
                    cblInputStream = readCblInputStreamInfoInner(url, requestParameters);
                }
                return cblInputStream;
            } catch (IOException e) {
                throw e;
            } catch (Throwable e) {
                // Runtime errors and other non-IO throwables are wrapped so the caller only ever
                // sees an IOException naming the URL.
                throw new IOException("Unable to read " + url, e);
            }
        }
    }

    protected class PrireRoWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);

            // The XMLHttpRequest hooks must be in place before the page-level scripts below run,
            // so that their requests get captured.
            injectJs();

            setUrl(url);
            setPageLoaded(true);
            loadInitialJavascript();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (url == null) {
                return false;
            }
            if (url.startsWith("mailto:")) {
                try {
                    MailTo mt = MailTo.parse(url);

                    Intent i = new Intent(Intent.ACTION_SEND);
                    String[] email = {mt.getTo()};

                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, email);
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
                    i.putExtra(android.content.Intent.EXTRA_CC, mt.getCc() != null ? new String[]{mt.getCc()} : null);
                    i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());

                    // Started from the foreground activity when the app is visible, otherwise from
                    // this view's context.
                    if (app.isVisible()) {
                        app.getCurrentActivity().startActivityForResult(i, 27083);
                    } else {
                        getContext().startActivity(i);
                    }
                    return true;
                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Unable to parse mailto url! :: " + url);
                }
                // A mailto URL that fails to parse returns false, so the WebView tries to load it
                // itself.
                return false;
            } else if (url.startsWith("tel:")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (app.isVisible()) {
                    app.getCurrentActivity().startActivityForResult(i, 27083);
                } else {
                    getContext().startActivity(i);
                }
                return true;
            } else if (url.startsWith("prirero")) {
                final WebViewPageListener listener = ((PrireRoWebView) view).getOnUrlRequestedListener();
                if (listener != null) {
                    listener.onPrireRoUrl(url);
                }
                // Returns true even without a listener, so the WebView never navigates to a
                // "prirero" URL.
                return true;
            } else {
                try {
                    final WebViewPageListener listener = ((PrireRoWebView) view).getOnUrlRequestedListener();
                    // Navigation is blocked only when a listener exists and rejects the URL.
                    // Without a listener, or if the listener throws, the WebView loads the URL.
                    return listener != null && !listener.checkUrlAllowed(url);
                } catch (final Exception e) {
                    PrireRoLog.w(TAG, "Unable to execute listener!", e);
                }
            }

            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            try {
                final URL parsedUrl = new URL(url);
                // Only requests for the event database's host are served locally. URLs matching
                // the data/base64 pattern fall through to default loading.
                if (! parsedUrl.getHost().equals(getEventDatabase().getHost()) || url.matches(".*data.+base64.+")) {
                    return super.shouldInterceptRequest(view, url);
                }
                // The lookup uses the raw URL before the fragment is stripped, which is the same
                // form interceptSend stored, random suffix included.
                RequestParameters requestParameters = pendingRequestParams.remove(url);
                if (url.contains("#")) {
                    url = url.split("#")[0];
                }
                if (url.substring(url.length() - 1).equals("?")) {
                    url = url.substring(0, url.length() - 1);
                }
                String decodedUrl = URLDecoder.decode(url, "UTF-8");

                // Returns null when the extension is unknown or has no registered MIME type, and
                // that null is passed into the response.
                String mimeType = getMimeType(decodedUrl);

                final Pair<InputStream, String> inputStreamContentEncodingPair = getLazyStream(decodedUrl, requestParameters);

                // The right side of the pair, when set, replaces the extension-derived MIME type.
                // It is only set for ".svg". The charset is always UTF-8.
                if (inputStreamContentEncodingPair.getRight() == null) {
                    return new WebResourceResponse(mimeType, "UTF-8", inputStreamContentEncodingPair.getLeft());
                } else {
                    return new WebResourceResponse(inputStreamContentEncodingPair.getRight(), "UTF-8", inputStreamContentEncodingPair.getLeft());
                }
            } catch (Exception e) {
                // Returning null lets the WebView load the URL over the network as usual.
                PrireRoLog.w(TAG, "Unable to process url: " + url, e);
                return null;
            }
        }

        private String getMimeType(String decodedUrl) {
            final String extension = MimeTypeMap.getFileExtensionFromUrl(decodedUrl);
            final String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
            return mimeType;
        }

        private Pair<InputStream, String> getLazyStream(String decodedUrl, RequestParameters requestParameters) {
            boolean isSvg = decodedUrl.endsWith(".svg");
            return Pair.of(new LazyInputStream(decodedUrl, requestParameters), isSvg ? "image/svg+xml" : null);
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            // Resource loads of "prirero" URLs are routed to the listener as well, not only
            // navigations.
            if (url != null && url.startsWith("prirero")) {
                final WebViewPageListener listener = ((PrireRoWebView) view).getOnUrlRequestedListener();
                if (listener != null) {
                    listener.onPrireRoUrl(url);
                }
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            // Whether the load proceeds is decided by NetworkHelper for the failing URL. Otherwise
            // it is cancelled.
            if(NetworkHelper.PrireRoHttpClientFactory.shouldDisableCertificateValidation(error.getUrl())) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
    }
}
