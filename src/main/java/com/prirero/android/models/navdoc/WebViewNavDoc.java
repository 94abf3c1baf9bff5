package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A web page nav doc (webview, vr, mail and scan navs): the URL (a Mustache template), request
 * headers, whether the page is cached, whether the page may navigate away inside the web view,
 * and scripts run on the page's load/appear/disappear.
 */
public class WebViewNavDoc extends NavDoc {
    private static final long serialVersionUID = -1404330898007616553L;

    @JsonProperty("url")
    private String url;

    @JsonProperty("headers")
    private Map<String, Object> requestHeaders;

    @JsonProperty("cache")
    private boolean cache;

    @JsonProperty("webview_redirect_allowed")
    private Boolean webviewRedirectAllowed;

    @JsonProperty("on_load_js")
    private String onLoadJs;

    @JsonProperty("will_appear_js")
    private String willAppearJs;

    @JsonProperty("did_appear_js")
    private String didAppearJs;

    @JsonProperty("will_disappear_js")
    private String willDisappearJs;

    @JsonProperty("did_disappear_js")
    private String didDisappearJs;

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getRequestHeaders() {
        return requestHeaders;
    }

    public boolean shouldCache() {
        return cache;
    }

    /**
     * Defaults to true: links stay in the web view unless the doc forbids it.
     */
    public boolean getWebviewRedirectAllowed() {
        return webviewRedirectAllowed == null || webviewRedirectAllowed;
    }

    public String getOnLoadJs() {
        return onLoadJs;
    }

    public String getWillAppearJs() {
        return willAppearJs;
    }

    public String getDidAppearJs() {
        return didAppearJs;
    }

    public String getWillDisappearJs() {
        return willDisappearJs;
    }

    public String getDidDisappearJs() {
        return didDisappearJs;
    }
}
