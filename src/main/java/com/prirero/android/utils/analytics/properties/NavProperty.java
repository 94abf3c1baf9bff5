/*
 * Carries what a screen or document view reports to analytics: the timing from TimedProperty, the
 * viewed ids and type, the connection mode, and optional data-source, path and URL details. The
 * Mixpanel service reads it for nav, home and open-source events, using the string constants as
 * JSON keys. The doNotTrack flag suppresses sending entirely.
 */
package com.prirero.android.utils.analytics.properties;

public class NavProperty extends TimedProperty implements AnalyticEventProperty {

    /**
     * JSON keys that MixpanelAnalyticService writes these values under.
     */
    public static final String DS_DURATION_PROPERTY = "ds_duration";
    public static final String DS_TYPE_PROPERTY = "ds_type";
    public static final String ID_PROPERTY = "id";
    public static final String DOCUMENT_ID_PROPERTY = "document_id";
    public static final String DOCUMENT_TYPE_PROPERTY = "document_type";
    public static final String DO_NOT_TRACK_PROPERTY = "do_not_track";
    public static final String CONNECTION_STATUS_PROPERTY = "connection_status";
    public static final String AS_PATH_PROPERTY = "as_path";
    public static final String REQUEST_URL_PROPERTY = "request_url";

    private String id;
    private String documentId;
    private String documentType;
    /**
     * When true, nav, home and open-source tracking return true at once without building or
     * sending anything.
     */
    private boolean doNotTrack = false;
    private ConnectionModeType connectionMode;

    /**
     * Reported only when greater than zero, so the default 0 leaves the ds_duration key out.
     */
    private long dsLoadDuration;
    /**
     * Together with asPath and requestUrl, this is sent only when it is neither null nor empty.
     */
    private String dsType;

    private String asPath;
    private String requestUrl;


    public NavProperty() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public boolean isDoNotTrack() {
        return doNotTrack;
    }

    public void setDoNotTrack(boolean doNotTrack) {
        this.doNotTrack = doNotTrack;
    }

    public void setConnectionMode(ConnectionModeType connectionMode) {
        this.connectionMode = connectionMode;
    }

    public ConnectionModeType getConnectionMode() {
        return connectionMode;
    }

    public long getDsLoadDuration() {
        return dsLoadDuration;
    }

    public void setDsLoadDuration(long dsLoadDuration) {
        this.dsLoadDuration = dsLoadDuration;
    }

    public String getDsType() {
        return dsType;
    }

    public void setDsType(String dsType) {
        this.dsType = dsType;
    }

    public String getAsPath() {
        return this.asPath;
    }

    public void setAsPath(String asPath) {
        this.asPath = asPath;
    }

    public String getRequestUrl() {
        return this.requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public enum ConnectionModeType {
        ONLINE("online"), OFFLINE("offline");

        private String value = "";

        ConnectionModeType(String value) {
            this.value = value;
        }

        /**
         * Unboxes the argument, so a null Boolean throws NullPointerException. true gives ONLINE
         * and false gives OFFLINE.
         */
        public static ConnectionModeType fromBoolean(Boolean isOnline) {
            if (isOnline) return ONLINE;
            return OFFLINE;
        }

        /**
         * Returns the lowercase value ("online" or "offline") rather than the constant name.
         */
        @Override
        public String toString() {
            return value;
        }
    }
}
