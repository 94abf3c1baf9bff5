/*
 * Pairs each URI scheme name with its default port, where -1 means none. Both lookups return the
 * first constant in declaration order whose value matches, and fall back to UNDEFINED.
 */
package com.prirero.android.models.enums;

public enum UriScheme {
    HTTP("http", 80),
    HTTPS("https", 443),
    FILE("file", -1),
    UNDEFINED("", -1);

    final String value;
    final int defaultPort;
    UriScheme(String value, Integer port){
        this.value = value;
        this.defaultPort = port;
    }

    public String value() {
        return value;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public static UriScheme fromSchemeString(String schemeString){
        for (UriScheme scheme: values()) {
            if (scheme.value().equals(schemeString)) return scheme;
        }

        return UNDEFINED;
    }

    public static UriScheme fromUriString(String uriString){
        // UNDEFINED's empty value is a prefix of any non-null string, so the loop itself returns
        // it when nothing earlier matches.
        if (uriString == null) return UNDEFINED;
        for (UriScheme scheme: values()) {
            if (uriString.trim().startsWith(scheme.value())) return scheme;
        }
        return UNDEFINED;
    }
}
