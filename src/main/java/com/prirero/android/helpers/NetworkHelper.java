/*
 * Collects the app's static network utilities: connectivity checks through the ConnectivityManager
 * with a cached flag that callers may overwrite, device IP lookup (Wi-Fi first, then a scan of
 * network interfaces), tests of whether a URL points at the active event's node or at this device,
 * and HTTP client setup. The OkHttp clients come from one shared builder that sets the read
 * timeout, the same hostname verifier the nested factory uses, and a socket factory that tags each
 * new socket. The nested factory gives Couchbase Lite replications an in-memory cookie jar and can
 * lazily build a pooled Apache client with that verifier.
 */
package com.prirero.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.NetworkOnMainThreadException;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.couchbase.lite.support.ClearableCookieJar;
import com.couchbase.lite.support.CouchbaseLiteHttpClientFactory;
import com.google.common.collect.ImmutableMap;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.websockets.DelegatingSocketFactory;

import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.socket.PlainConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.DefaultHostnameVerifier;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public final class NetworkHelper {
    /**
     * Log tag passed to every PrireRoLog call in this class.
     */
    static final String TAG = "NetworkHelper";

    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    /**
     * Read timeout in seconds for OkHttp clients; newOkHttpClientNoTimeout replaces it with zero.
     */
    private static final long APP_REQUESTS_TIME_OUT = 60;
    /**
     * Connect timeout of the Apache client, turned into milliseconds in createHttpClient (30 ×
     * 1000 = 30000 ms).
     */
    private static final int DB_REQUESTS_TIME_OUT = 30; // in sec


    /**
     * Boxed so that null can mean "not known yet": the first isConnectedToNetwork call fills it
     * from isOnline, and later calls return the stored value until setConnectedToNetwork changes
     * it.
     */
    private static Boolean connectedToNetwork;

    /**
     * False when the system reports no active network or one that is not connected; it uses the
     * application singleton's context, so the application must already be created.
     */
    public static boolean isOnline() {
        Context context = PrireRoApplication.getInstance().getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * The system is queried only while the cache is null, so connectivity changes are seen only
     * after setConnectedToNetwork stores a new value; storing null makes the next call query
     * again.
     */
    public static boolean isConnectedToNetwork() {
        if (connectedToNetwork == null) {
            connectedToNetwork = isOnline();
        }
        return connectedToNetwork;
    }

    public static void setConnectedToNetwork(Boolean isConnected) {
        connectedToNetwork = isConnected;
    }

    /**
     * Both public OkHttp factories start from this builder, so a setting added here reaches both
     * clients.
     */
    private static OkHttpClient.Builder newOkHttpClientBuilder() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        clientBuilder.readTimeout(APP_REQUESTS_TIME_OUT, TimeUnit.SECONDS);

        // Same verifier class as the replication factory, so OkHttp and replication connections
        // accept the same hosts.
        clientBuilder.hostnameVerifier(new PrireRoHttpClientFactory.PrireRoHostnameVerifier());

        // Every socket the client opens passes through configureSocket before use. When
        // DeviceHelper.isOreo() holds, the thread's stats tag is set first because
        // TrafficStats.tagSocket applies the calling thread's current tag to the socket.
        clientBuilder.socketFactory(new DelegatingSocketFactory(SocketFactory.getDefault()) {
            @Override
            protected Socket configureSocket(Socket socket) throws IOException {
                if (DeviceHelper.isOreo()) {
                    TrafficStats.setThreadStatsTag(0xf00d);
                    TrafficStats.tagSocket(socket);
                }
                return socket;
            }
        });

        return clientBuilder;
    }

    public static OkHttpClient newOkHttpClient() {
        OkHttpClient.Builder clientBuilder = newOkHttpClientBuilder();
        return clientBuilder.build();
    }

    public static OkHttpClient newOkHttpClientNoTimeout() {
        OkHttpClient.Builder clientBuilder = newOkHttpClientBuilder();
        // OkHttp treats a zero read timeout as none, so reads on this client wait without limit.
        clientBuilder.readTimeout(0, TimeUnit.MILLISECONDS);
        return clientBuilder.build();
    }

    /**
     * Returns the Wi-Fi IPv4 address as dotted text, or null when Wi-Fi is off, there is no
     * connection info, no address is assigned, or reading it throws.
     */
    public static String getWifiIpAddress() {
        Context context = PrireRoApplication.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null) {
            try {
                int ip = wifiManager.getConnectionInfo().getIpAddress();
                // Zero means Wi-Fi holds no address; returning null lets getIpAddress fall back to
                // the interface scan.
                if (ip == 0) {
                    return null;
                }
                InetAddress inetAddress = intToInetAddress(ip);
                return inetAddress.getHostAddress();
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to fetch IP address from WifiManager!");
            }
        }

        return null;
    }

    /**
     * The Wi-Fi address wins; the interface scan runs only when that lookup gives null.
     */
    public static String getIpAddress() {
        String ip = getWifiIpAddress();
        if (ip == null) {
            ip = getLocalIpAddress();
        }
        return ip;
    }

    /**
     * Returns the first non-loopback address, in enumeration order, whose text passes
     * IPV4_PATTERN, so IPv6 addresses are skipped. result is never reassigned, so null comes back
     * when nothing qualifies or the interface listing throws SocketException.
     */
    public static String getLocalIpAddress() {
        String result = null;

        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface iface = en.nextElement();
                Enumeration<InetAddress> enumIPAddr = iface.getInetAddresses();
                while (enumIPAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIPAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && isIPv4Address(inetAddress.getHostAddress())) {
                        PrireRoLog.v(TAG, "Local IP Address: " + inetAddress.getHostAddress().toString());
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
            PrireRoLog.e(TAG, "Failed getting local ip address: " + e);
        }

        return result;
    }

    /**
     * Delegates to the String overload, which may resolve the host over the network.
     */
    public static boolean isLocalIpAddress(@NonNull URL url) throws NetworkOnMainThreadException {
        return isLocalIpAddress(url.getHost());
    }

    /**
     * Checks against the application's active event; false when there is none.
     */
    public static boolean isNodeAddress(@Nullable String urlString) {
        return isNodeAddress(urlString, PrireRoApplication.getInstance().getActiveEvent());
    }

    @NonNull
    public static Map<String, String> getServerAuthHeaders(@Nullable PrireRoEvent activeEvent) {
        return activeEvent != null
                ? activeEvent.getServerAuthHeaders()
                : ImmutableMap.of();
    }

    @NonNull
    public static Map<String, String> getServerAuthHeaders(@Nullable String url, @Nullable PrireRoEvent activeEvent) {
        return isNodeAddress(url, activeEvent)
                ? getServerAuthHeaders(activeEvent)
                : ImmutableMap.of();
    }

    /**
     * Prefix test against the node URL, and against a copy where "https" becomes "http", so a node
     * URL that begins with "https" also accepts the same address under plain http. String.replace
     * changes every "https" in the node URL, not only the scheme. A null URL or event yields
     * false.
     */
    public static boolean isNodeAddress(@Nullable String urlString, @Nullable PrireRoEvent activeEvent) {
        if (urlString == null || activeEvent == null) {
            return false;
        }


        boolean startsWithEventApi = urlString.startsWith(activeEvent.getNodeUrl());
        boolean startsWithHttp = urlString.startsWith(activeEvent.getNodeUrl().replace("https", "http"));
        return startsWithEventApi || startsWithHttp;
    }

    public static boolean isLocalIpAddress(@NonNull Uri uri) throws NetworkOnMainThreadException {
        // Hosts are resolved only for http and https URIs; any other scheme gives false with no
        // lookup.
        UriScheme scheme = UriScheme.fromSchemeString(uri.getScheme());
        return (scheme == UriScheme.HTTP || scheme == UriScheme.HTTPS) && isLocalIpAddress(uri.getHost());
    }

    @SuppressWarnings("UnusedParameters")
    public static boolean isLocalIpAddress(@NonNull String host) throws NetworkOnMainThreadException {
        try {
            final InetAddress inetAddress = InetAddress.getByName(host);
            final boolean isLoopbackOrAnyLocalIP = inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress();
            if (isLoopbackOrAnyLocalIP) {
                return true;
            }

            // the address is not a loopback device nor "us",
            // but could still belong to one of our network interfaces.
            final NetworkInterface localInterface = NetworkInterface.getByInetAddress(inetAddress);
            // Then the address points to us
            return localInterface != null;

        } catch (IOException e) {
            PrireRoLog.e(TAG, "Unable to detect if ip address is local: " + host, e);
            return false;
        }
    }

    /**
     * Returns the MAC reported for the current Wi-Fi connection, or null when Wi-Fi is disabled.
     */
    public static String getWifiMacAddress() {
        String macAddress = null;
        Context context = PrireRoApplication.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            macAddress = wifiManager.getConnectionInfo().getMacAddress();
        }
        return macAddress;
    }

    /**
     * WifiInfo's address int holds the first octet in its lowest byte, so bytes are taken low to
     * high: 0x0101A8C0 becomes C0, A8, 01, 01, which reads 192.168.1.1.
     */
    public static InetAddress intToInetAddress(int ip) {
        byte[] bytes = new byte[]{
            (byte) (ip & 0xff),
            (byte) ((ip >> 8) & 0xff),
            (byte) ((ip >> 16) & 0xff),
            (byte) ((ip >> 24) & 0xff)
        };

        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // getByAddress throws only for an address of illegal length; the array here always has
            // four bytes, so this branch cannot run.
            throw new AssertionError();
        }
    }

    /**
     * The whole string must match; a substring containing an address does not count.
     */
    public static boolean isIPv4Address(String input) {
        return IPV4_PATTERN.matcher(input).matches();
    }

    /**
     * Gives "wifi", "2g", "3g" or "4g" for a connected network, "?" for other transports or mobile
     * subtypes not listed, and "-" when nothing is connected.
     */
    public static String getNetworkClass() {
        Context context = PrireRoApplication.getInstance();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2g";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "3g";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4g";
                    default:
                        return "?";
                }
            } else {
                return "?";
            }
        } else {
            return "-";
        }
    }

    /**
     * Installs a default trust manager that accepts any certificate, and a default hostname verifier
     * ({@link PrireRoHttpClientFactory.PrireRoHostnameVerifier}) that skips hostname checks for IP address urls
     * and falls back to the default verification otherwise.
     */
    public static void disableSSLCertificateCheckingForIpAddress() {
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return null; }
            public void checkClientTrusted(X509Certificate[] certs, String authType)
                    throws CertificateException {}
            public void checkServerTrusted(X509Certificate[] certs, String authType)
                    throws CertificateException {}
        }};

        try {
            HttpsURLConnection.setDefaultHostnameVerifier(new PrireRoHttpClientFactory.PrireRoHostnameVerifier());
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * The HTTP client factory of the Couchbase Lite replications: the served build's OkHttp factory,
     * with cookies kept in memory and the hostname check skipped for IP address urls. The Apache
     * client and cookie store below are kept for code that needs them.
     */
    public static class PrireRoHttpClientFactory extends CouchbaseLiteHttpClientFactory {

        static final String IS_URL_IP_ADDRESS = "^(http(s?):\\/\\/)?" + // Http and https scheme
                "((.+?):(.+?)@)?" +                                     // Any word till ':'  for username
                                                                        // followed by any word till '@' for password
                                                                        //  Note: used ? next to + to discard greedy approach
                "(((([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}" + // Ip address
                "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])))+" +
                "(\\/[^\\s]*)?";                                        // Optional sub paths or query params

        /**
         * Built on the first getHttpClient call and reused afterwards.
         */
        protected HttpClient httpClient;
        /**
         * Nothing in this class assigns it; the Apache cookie methods below return without effect
         * while it is null.
         */
        protected CookieStore cookieStore;

        public PrireRoHttpClientFactory() {
            // The in-memory jar is handed to the superclass, and the verifier makes replication
            // connections use the same IP-aware check as the OkHttp clients.
            super(new MemoryCookieJar());
            setHostnameVerifier(new PrireRoHostnameVerifier());
        }

        public HttpClient getHttpClient() {
            if (httpClient == null) {
                httpClient = createHttpClient();
            }
            return httpClient;
        }

        /**
         * With no store, the cookies are dropped; otherwise they are added while holding this
         * factory's monitor.
         */
        public  void addApacheCookies(List<Cookie> cookies) {
            if (cookieStore == null) {
                return;
            }

            synchronized (this) {
                for (Cookie cookie : cookies) {
                    cookieStore.addCookie(cookie);
                }
            }
        }

        /**
         * Removes every cookie whose name equals the argument by copying the others, clearing the
         * store and adding them back, since the Apache CookieStore offers no removal by name.
         */
        public void deleteApacheCookie(String name) {
            if (cookieStore == null) {
                return;
            }

            List<Cookie> cookies = cookieStore.getCookies();
            List<Cookie> keptCookies = new ArrayList<>();

            for (Cookie cookie : cookies) {
                if (!cookie.getName().equals(name)) {
                    keptCookies.add(cookie);
                }
            }

            // re-create the cookie store from the ones we want to keep
            cookieStore.clear();
            for (Cookie cookie : keptCookies) {
                cookieStore.addCookie(cookie);
            }
        }

        public CookieStore getApacheCookieStore() {
            return cookieStore;
        }

        /**
         * Builds a new client on each call; getHttpClient keeps one. Plain http uses a plain
         * socket factory and https uses the default SSLContext together with the IP-aware
         * verifier.
         */
        public static HttpClient createHttpClient() {
            HostnameVerifier hostNameVerifier = new PrireRoHostnameVerifier();

            RequestConfig requestConfig = RequestConfig
                    .custom()
                    .setConnectTimeout(DB_REQUESTS_TIME_OUT * 1000)
                    .build();

            HttpClientBuilder builder = HttpClientBuilder.create();

            SSLConnectionSocketFactory sslConnectionSocketFactory;

            try {
                // A missing default TLS implementation surfaces as an unchecked RuntimeException.
                sslConnectionSocketFactory = new SSLConnectionSocketFactory(SSLContext.getDefault(), hostNameVerifier);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }

            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                    .<ConnectionSocketFactory>create()
                    .register("http", new PlainConnectionSocketFactory())
                    .register("https", sslConnectionSocketFactory)
                    .build();

            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            // With a connection manager set, HttpClientBuilder takes sockets from that manager, so
            // the registry above decides the https factory; these builder settings carry the same
            // factory and verifier.
            builder.setSSLSocketFactory(sslConnectionSocketFactory);
            // At most 5 concurrent connections per route; the pool's total limit stays at the
            // library default.
            connectionManager.setDefaultMaxPerRoute(5);
            builder.setSSLHostnameVerifier(hostNameVerifier);
            builder.setDefaultRequestConfig(requestConfig);
            builder.setConnectionManager(connectionManager);
            return builder.build();
        }

        /**
         * Whether the given host or url is an IP address, for which hostname validation is skipped.
         */
        public static boolean shouldDisableCertificateValidation(@NonNull String host) {
            try {
                // Pattern.matches compiles the expression on every call; any exception is printed
                // and treated as no match.
                boolean matches = java.util.regex.Pattern.matches(IS_URL_IP_ADDRESS, host);
                if (matches) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /** Cookies of the replications, kept in memory for the app's lifetime. */
        static class MemoryCookieJar implements ClearableCookieJar {
            /**
             * Guarded by this jar's monitor, because every method that touches it is synchronized.
             */
            private final List<okhttp3.Cookie> cookies = new ArrayList<>();

            @Override
            public synchronized void saveFromResponse(okhttp3.HttpUrl url, List<okhttp3.Cookie> newCookies) {
                for (okhttp3.Cookie cookie : newCookies) {
                    for (java.util.Iterator<okhttp3.Cookie> it = cookies.iterator(); it.hasNext(); ) {
                        okhttp3.Cookie kept = it.next();
                        if (kept.name().equals(cookie.name()) && kept.domain().equals(cookie.domain())
                                && kept.path().equals(cookie.path())) {
                            it.remove();
                        }
                    }
                    cookies.add(cookie);
                }
            }

            @Override
            public synchronized List<okhttp3.Cookie> loadForRequest(okhttp3.HttpUrl url) {
                clearExpired(new java.util.Date());
                List<okhttp3.Cookie> matching = new ArrayList<>();
                for (okhttp3.Cookie cookie : cookies) {
                    if (cookie.matches(url)) {
                        matching.add(cookie);
                    }
                }
                return matching;
            }

            @Override
            public synchronized void clear() {
                cookies.clear();
            }

            @Override
            public synchronized boolean clearExpired(java.util.Date date) {
                boolean removed = false;
                for (java.util.Iterator<okhttp3.Cookie> it = cookies.iterator(); it.hasNext(); ) {
                    if (it.next().expiresAt() < date.getTime()) {
                        it.remove();
                        removed = true;
                    }
                }
                return removed;
            }
        }

        public static class PrireRoHostnameVerifier implements HostnameVerifier {
            private final HostnameVerifier defaultVerifier = new DefaultHostnameVerifier();

            @Override
            public boolean verify(String host, SSLSession session) {
                if (PrireRoHttpClientFactory.shouldDisableCertificateValidation(host)) {
                    return true; // override for Ip address
                }

                // Any other host goes to the library's DefaultHostnameVerifier, which checks it
                // against the names in the certificate.
                return defaultVerifier.verify(host, session);
            }
        }
    }
}
