/*
 * Hands out PrireRoWebView instances through a single shared pool keyed by a caller-supplied hash
 * key and url. getWebView either returns a pooled view, detached so it can be placed in a new
 * container, or creates a new one. A new view loads the url, with auth headers when the url
 * belongs to the active event's node, and is pooled when reuse is requested. flush empties the
 * pool and posts each view to a main-thread handler, which destroys views that are no longer
 * active. The application instance must exist when this class loads, because mApp is read only
 * once.
 */
package com.prirero.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.elements.PrireRoWebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class WebViewPool {

    public static final String TAG = WebViewPool.class.getSimpleName();

    protected static PrireRoApplication mApp = PrireRoApplication.getInstance();

    private static WebViewPool mInstance;

    /**
     * Keyed by (hashKey, url), so the same url under different hash keys gets separate views.
     */
    protected Map<Pair<Integer, String>, PrireRoWebView> mWebViewList = new HashMap<Pair<Integer, String>, PrireRoWebView>();

    /**
     * synchronized to avoid race conditions
     */
    public static synchronized WebViewPool getInstance() {
        if (mInstance == null) {
            mInstance = new WebViewPool();
        }
        return mInstance;
    }

    public synchronized void flush() {
        Set<Entry<Pair<Integer, String>, PrireRoWebView>> entries = mWebViewList.entrySet();
        Iterator<Entry<Pair<Integer, String>, PrireRoWebView>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry<Pair<Integer, String>, PrireRoWebView> mapEntry = iterator.next();
            PrireRoWebView view = mapEntry.getValue();
            // The cleaning is done asynchronously on the main thread
            mWebViewClearHandler.obtainMessage(0, view).sendToTarget();
        }
        // Clearing the entry set empties the pool itself. The posted views are destroyed later,
        // not during this call.
        entries.clear();
    }

    /**
     * Delegate the destruction of the webView to the main thread.
     */
    private Handler mWebViewClearHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread because WebView methods must be called there. destroy comes
            // last, after the view is detached from its parent.
            PrireRoWebView webView = (PrireRoWebView) msg.obj;
            if (webView.isActive()) {
                // Still in use, leave it alone
                return;
            }
            webView.clearCache(false);
            webView.clearView();

            ViewParent parent = webView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
    };

    /**
     * It shouldn't be possible to override the auth headers when reusing an existing WebView instance.
     *
     * @param headers if not null the headers are honoured
     */

    public synchronized PrireRoWebView getWebView(Context context, String url, Map<String, String> headers, boolean reuse, int hashKey) {

        PrireRoEvent activeEvent = mApp.getActiveEvent();

        // Throws VerifyException when no event is active, before any lookup.
        Verify.verifyNotNull(activeEvent, "Cannot create a PrireroWebView, active event is NULL");

        String nodeUrl = activeEvent.getNodeUrl();

        PrireRoWebView webView = mWebViewList.get(new Pair<Integer, String>(hashKey, url));

        // A pooled view is returned as already loaded, so the url and headers are not applied
        // again and its existing auth headers cannot be replaced.
        if (reuse && webView != null) {
            // if it is reused put it in another container
            if (webView.getParent() != null) {

                ((ViewGroup) webView.getParent()).removeView(webView);
            }
        } else {
            // Auth headers are generated only when the caller gave none, the url starts with the
            // node url, and the event holds an auth key. Otherwise the given headers, possibly
            // null, are used.
            webView = createNewWebView(context);

            // if headers are null
            if (headers == null && nodeUrl != null && url.startsWith(nodeUrl) && activeEvent.hasAuthKey()) {
                // generate auth headers for this url
                headers = NetworkHelper.getServerAuthHeaders(url, activeEvent);

                webView.loadUrlWithAuthCheck(url, headers);
            } else {
                webView.loadUrlWithAuthCheck(url, headers);
            }
            if (reuse) {
                if (!mWebViewList.containsKey(hashKey)) {
                    mWebViewList.put(new Pair<Integer, String>(hashKey, url), webView);
                } else {
                    webView = mWebViewList.get(hashKey);
                }
            }
        }
        return webView;
    }

    protected PrireRoWebView createNewWebView(Context context) {
        return new PrireRoWebView(context);
    }
}
