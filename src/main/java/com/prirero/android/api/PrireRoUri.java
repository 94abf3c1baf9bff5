/*
 * Turns an action string or a method/params map into a PrireRoUri, and a method/params map back
 * into a URI string. String parsing takes scheme and authority from Android's Uri and keeps
 * everything after the first '?' as the raw query, while map parsing fills the params map instead.
 * Any parse failure is logged and replaced by an EmptyPrireRoUri, so parse never throws and never
 * returns null. Strings naming the OpenNav function are also recorded on the application as the
 * last navigation URI.
 */
package com.prirero.android.api;

import android.net.Uri;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.functions.EmptyFunction;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.UrlUtils;

import java.net.MalformedURLException;
import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * A parsed action URI: the authority names the method, and the arguments are either a raw query
 * string or a params map. It produces the PrireRoFunction that runs the action.
 */
public class PrireRoUri {

    public static final String PRIRERO_SCHEME = "prirero";
    protected static final String TAG = PrireRoUri.class.getSimpleName();

    protected String mScheme;
    protected String mAuthority;
    protected String mQueryParams;
    protected Map<String, Object> mParams;
    protected boolean mBeforeStart;
    protected Uri mRootUri;

    public static PrireRoUri parse(String uriString, boolean beforeStart) {
        return parse(uriString).asBeforeStart(beforeStart);
    }

    public static PrireRoUri parse(String uriString) {
        try {
            // This is a substring test anywhere in the string, and it runs before parsing, so the
            // string is recorded even if parsing then fails.
            if (uriString.contains(PrireRoFunction.PrireRoFunctionType.OpenNav.getStringValue())) {
                PrireRoApplication.getInstance().setLastNavFragmentUri(uriString);
            }
            Uri rootUri = Uri.parse(uriString);

            int queryParamIndex = uriString.indexOf("?");

            String queryParams = null;
            if (queryParamIndex > 0) {
                queryParams = uriString.substring(queryParamIndex + 1);
            }

            PrireRoUri uri = new PrireRoUri();
            uri.setRootUri(rootUri);
            uri.setScheme(rootUri.getScheme());
            uri.setAuthority(rootUri.getAuthority());
            uri.setQueryParams(queryParams);

            return uri;
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Caught exception while trying to parse uri", e);
            return new EmptyPrireRoUri();
        }
    }

    /**
     * Map form: "method" becomes the authority and "params" the params map. The scheme is always
     * prirero, and the query and root Uri stay null.
     */
    public static PrireRoUri parse(Map rawUriData) {
        try {
            PrireRoUri uri = new PrireRoUri();
            uri.setScheme(PRIRERO_SCHEME);
            // If either CouchTyper conversion throws, the catch below returns an EmptyPrireRoUri.
            uri.setAuthority(CouchTyper.toString(rawUriData.get("method")));
            uri.setParams(CouchTyper.toMap(rawUriData.get("params")));

            return uri;
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Caught exception while trying to parse uri", e);
            return new EmptyPrireRoUri();
        }
    }

    public static String generateUrl(Map<String, Object> functionArgs)
            throws MalformedURLException, CharacterCodingException, JsonProcessingException {

        final String scheme = functionArgs.get("scheme") != null ? CouchTyper.toString(functionArgs.get("scheme")) + "://" : PRIRERO_SCHEME + "://";
        final String method = CouchTyper.toString(functionArgs.get("method"));
        String uri = scheme + method;

        final Map rawParams = CouchTyper.toNullableMap(functionArgs.get("params"));

        if (rawParams != null) {

            uri = uri + "?";

            // Any URI starting with "prirero" gets its params as JSON. Other schemes get query
            // parameters built from the params map.
            if (uri.startsWith("prirero")) {
                uri = uri + ObjectMapperFactory.getObjectMapper().writeValueAsString(rawParams);
            } else {
                uri = uri + UrlUtils.mapToQueryParams(rawParams);
            }

        }

        return uri;
    }

    public String getAuthority() {
        return mAuthority;
    }

    public PrireRoFunction getFunction() {
        return PrireRoFunction.create(this);
    }

    public boolean isBeforeStart() {
        return mBeforeStart;
    }

    public String getQueryParams() {
        return mQueryParams;
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    public Uri getRootUri() {
        return mRootUri;
    }

    public String getScheme() {
        return mScheme;
    }

    public void setAuthority(String authority) {
        mAuthority = authority;
    }

    /**
     * Returns this so it can be chained onto parse.
     */
    protected PrireRoUri asBeforeStart(boolean beforeStart) {
        mBeforeStart = beforeStart;
        return this;
    }

    public void setQueryParams(String queryParams) {
        // Surrounding whitespace is trimmed, and null stays null.
        mQueryParams = queryParams != null
                ? queryParams.trim()
                : null;
    }

    public void setParams(Map params) {
        this.mParams = params;
    }

    public void setScheme(String scheme) {
        this.mScheme = scheme;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("scheme", mScheme)
                .add("authority", mAuthority)
                .add("query", mQueryParams)
                .toString();
    }

    protected void setRootUri(Uri rootUri) {
        mRootUri = rootUri;
    }

    /**
     * All fields stay null. Its function is an EmptyFunction instead of whatever
     * PrireRoFunction.create would give.
     */
    private static class EmptyPrireRoUri extends PrireRoUri {
        @Override
        public PrireRoFunction getFunction() {
            return new EmptyFunction() {
                {
                    // Inside the anonymous EmptyFunction, plain this is the function, so
                    // EmptyPrireRoUri.this is needed to hand the function its empty uri.
                    setUri(EmptyPrireRoUri.this);
                }
            };
        }
    }
}
