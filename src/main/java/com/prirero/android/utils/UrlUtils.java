/*
 * Converts between query strings and parameter maps for URLs. Script-side values first pass
 * through getCleanDbParams, which drops unusable entries until the active event's initial load is
 * complete. jsDataToStringSafe then turns each value into a string, and mapToQueryParams joins the
 * pairs into a query string without encoding. buildQueryParams appends parameters to a parsed URL,
 * getQueryParams reads them back into an ordered map, and the slash helpers trim one slash from
 * either end of a path.
 */
package com.prirero.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableMap;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UrlUtils {
    protected static final String TAG = UrlUtils.class.getSimpleName();

    /**
     * Null or empty params return the url untouched, without parsing it. Otherwise the url must
     * parse as a java.net.URL, or MalformedURLException is thrown, and UrlBuilder adds each entry
     * as a query parameter.
     */
    public static String buildQueryParams(String url, Map<String, String> params) throws MalformedURLException, CharacterCodingException {
        if (params == null || params.isEmpty()) {
            return url;
        }

        UrlBuilder builder = UrlBuilder.fromUrl(new URL(url));
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.queryParam(param.getKey(), param.getValue());
        }

        return builder.toUrlString();
    }

    /**
     * Keys and values are written raw, so an '&' or '=' inside them is not escaped. The order
     * follows the HashMap, so {a: 1.0, b: "x"} can give "a=1&b=x".
     */
    public static String mapToQueryParams(Map<String, Object> params) {
        Map<String, String> stringParams = fromJsToStringQueryParams(params);
        StringBuilder builder = new StringBuilder();

        for (Iterator<Map.Entry<String, String>> iterator = stringParams.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();

            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
            if (iterator.hasNext()) {
                builder.append("&");
            }
        }
        return builder.toString();
    }

    public static Map<String, String> fromJsToStringQueryParams(Map<String, ?> params) {
        if (params == null) {
            return ImmutableMap.of();
        }

        params = getCleanDbParams(params);

        // Each key and value is turned into a string. A value of an unsupported type becomes null,
        // and a null value that survived cleaning becomes the string "null".
        Map<String, String> convertedMap = new HashMap<>(params.size());
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            convertedMap.put(
                    jsDataToStringSafe(entry.getKey()),
                    jsDataToStringSafe(entry.getValue())
            );
        }
        return convertedMap;
    }

    public static Map<String, ?> getCleanDbParams(Map<String, ?> params) {
        // After the initial load the params are passed on as they are; before it,
        // the "avoid_stringify" key, null values and "undefined" strings are filtered out.
        if (!!PrireRoApplication.getInstance().getActiveEvent().isInitialLoadCompleted()) {
            return new HashMap<String, Object>(params);
        }

        return Stream.of(params.entrySet())
                .filter(pair -> !"avoid_stringify".equals(pair.getKey()))
                .filter(pair -> pair.getValue() != null)
                .filter(pair -> !"undefined".equals(pair.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public static String jsDataToStringSafe(Object o) {
        String string = null;
        // Whole doubles are printed without a fraction: 3.0 gives "3" and 2.5 gives "2.5". 1e10
        // exceeds the int range, so intValue saturates, the comparison fails and "1.0E10" is
        // returned.
        if (o instanceof Double) {
            Double val = (Double) o;
            int intVal = val.intValue();
            boolean isDoubleInt = val == intVal;
            if (isDoubleInt) {
                string = String.valueOf(intVal);
            } else {
                string = String.valueOf(val);
            }
        } else if (o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o == null) {
            string = String.valueOf(o);
        } else if (o instanceof Map || o instanceof List) {
            try {
                string = ObjectMapperFactory.getObjectMapper().writeValueAsString(o);
            } catch (JsonProcessingException e) {
                PrireRoLog.e(TAG, "Unable to convert to json: " + o, e);
            }
        } else {
            PrireRoLog.w(TAG, "Only strings, number, boolean and null are supported. But got: " + o);
        }
        return string;
    }

    public static Map<String, Object> getQueryParams(URL url) throws URISyntaxException {
        if (url == null) {
            return new HashMap<>();
        }

        // Throws URISyntaxException when the URL is not a valid URI. A name that appears twice
        // keeps its last value, while the LinkedHashMap keeps the order in which names were first
        // seen.
        List<NameValuePair> params = URLEncodedUtils.parse(url.toURI(), "UTF-8");
        Map<String, Object> result = new LinkedHashMap<>(params.size());

        for (NameValuePair pair : params) {
            result.put(pair.getName(), pair.getValue());
        }

        return result;
    }

    public static String removeTrailingSlash(String src) {
        // Only one slash is removed, so "a//" becomes "a/"; null becomes the empty string.
        return (src == null) ? "" : (src.endsWith("/")) ? src.substring(0, src.length() - 1) : src;
    }

    public static String removeLeadingSlash(String src) {
        return (src == null) ? "" : (src.startsWith("/")) ? src.substring(1, src.length()) : src;
    }
}
