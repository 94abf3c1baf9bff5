package com.prirero.android.utils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PrireRoProxySelector extends ProxySelector {

    protected ProxySelector defaultSelector;

    public PrireRoProxySelector(ProxySelector defaultProxySelector) {
        defaultSelector = defaultProxySelector;
    }

    @Override
    public List<Proxy> select(URI uri) {
        // A URI without a scheme or host cannot be matched, so it is rejected instead of being
        // passed to the wrapped selector.
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
            throw new IllegalArgumentException("URI, Scheme or Host are NULL");
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host.contains("127.0.0.1") && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return setNoProxy();
        }

        if (defaultSelector != null) {
            return defaultSelector.select(uri);
        }
        return setNoProxy();
    }

    /**
     * Builds a new one-element list holding NO_PROXY on each call.
     */
    private List<Proxy> setNoProxy() {
        List<Proxy> list = new ArrayList<>();
        list.add(Proxy.NO_PROXY);
        return list;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
        PrireRoLog.e(PrireRoProxySelector.class.toString(), "Error with proxy: " + e);
    }
}
