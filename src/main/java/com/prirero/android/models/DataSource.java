/*
 * Jackson model of a data source definition. Apart from "enabled", fields are bound only through
 * their annotations. The "source" value may be a single map or a list; most accessors read a key
 * from its first element through getSourceMapping, which falls back to an empty map, so missing
 * keys yield null instead of throwing. Webview accessors read the "webview" map and return null
 * when it is absent. equals and hashCode compare twelve fields and leave out the enabled,
 * force_render_response and raw_response flags. The Type enum maps the "type" string.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.utils.ReloadTriggers;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Model data in database ds document
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class DataSource implements Serializable {

    protected static final String TAG = "DataSource";

    private static final long serialVersionUID = -2338938507426481666L;

    /**
     * Declared as Object because the JSON value can be either an object or an array;
     * getSourceAsList and getSource1stElement interpret it.
     */
    @JsonProperty("source")
    Object mSource;

    /**
     * An object containing as keys camera property value for cameras to use
     */
    @JsonProperty("camera")
    Map<String, Object> mCamera;

    /**
     * Default item
     */
    @JsonProperty("default")
    String mDefaultItem;

    /**
     * Id of a document to load
     */
    @JsonProperty("doc_id")
    String mDocId;

    /**
     * Headers key/value attributes, values can be bindings from DS
     */
    @JsonProperty("headers")
    Map<String, Object> mHeaders;

    /**
     * Library module reference for the data source
     */
    @JsonProperty("library")
    Map<String, Object> mLibrary;

    /**
     * Attribute used for data source parameters
     */
    @JsonProperty("params")
    Map<String, Object> mParams;

    /**
     * Attribute used for data source of QR code mapping
     */
    @JsonProperty("qr")
    Map<String, Object> mQR;

    /**
     * Attribute used to know when to reload the data source
     */
    @JsonProperty("reload_on")
    Map<String, Object> mReloadOn;

    /**
     * Attribute used to know DS type
     */
    @JsonProperty("type")
    String mType;

    /**
     * Url of the data source
     */
    @JsonProperty("url")
    String mUrl;

    /**
     * Field that contains Webview settings
     */
    @JsonProperty("webview")
    Map<String, Object> mWebview;

    /**
     * Whether the data source is enabled
     */
    @JsonProperty("enabled")
    protected boolean enabled = true;

    /**
     * True unless the JSON explicitly sets "enabled".
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether the response should be rendered as it is
     */
    @JsonProperty("force_render_response")
    boolean mShouldRenderResponse;

    public boolean shouldRenderResponse() {
        // The raw flag is passed through CouchTyper with false as its fallback.
        return CouchTyper.toBoolean(mShouldRenderResponse, false);
    }

    public Map<String, Object> getCamera() {
        return mCamera;
    }

    public String getDefault() {
        return mDefaultItem;
    }

    public String getDesignDoc() {
        // Like the other source-mapping getters, a non-string value here fails the cast with
        // ClassCastException.
        return (String) getSourceMapping().get("design_doc");
    }

    public String getDocId() {
        // A top-level "doc_id" takes precedence over one inside the source.
        if (mDocId != null) return mDocId;

        return (String) getSourceMapping().get("doc_id");
    }

    public String getMethod() {
        return (String) getSourceMapping().get("method");
    }

    public Map<String, Object> getBody() {
        Map<String, Object> body = (Map<String, Object>) getSourceMapping().get("body");
        // An absent body yields an immutable empty map, so callers cannot add to it.
        return body != null ? body : Collections.emptyMap();
    }

    public Map<String, String> getSourceHeaders() {
        Map<String, String> headers = (Map<String, String>) getSourceMapping().get("headers");
        return headers != null ? headers : Collections.emptyMap();
    }

    public String getSourceUrl() {
        // The "url" key of the first source element, converted by CouchTyper; this is distinct
        // from the top-level "url" returned by getUrl.
        return CouchTyper.toString(getSource1stElement().get("url"));
    }

    public String getJsPath() {
        return CouchTyper.toString(getSource1stElement().get("path"));
    }

    @JsonIgnore
    public AppScriptInfo getAppScriptInfo() {
        // The params as they are now: the script reads them later, on its own thread, while a
        // caller such as the agenda's day pages may already have set them for its next load.
        return AppScriptInfo.fromPathAndParams(getJsPath(), getParams() == null ? null : new HashMap<>(getParams()));
    }

    public String getRemoteDbName() {
        return CouchTyper.toString(getSource1stElement().get("db"));
    }

    public String getRemoteDbUrl() {
        return CouchTyper.toString(getSource1stElement().get("db_url"));
    }

    public Map<String, Object> getHeaders() {
        return mHeaders;
    }

    public Map<String, Object> getLibrary() {
        return mLibrary;
    }

    public String getList() {
        return (String) getSourceMapping().get("list");
    }

    /**
     * @param name the parameter's name
     * @return the value of the parameter from "ds.source"
     */
    public String getMapping(String name) {
        return (String) getSourceMapping().get(name);
    }

    public Map<String, Object> getParams() {
        // Lookup order is top-level "params", then the source's "params", then a new empty map. In
        // the last case, writes to the returned map are lost on the next call. In the first two
        // cases the live map is returned, so writes persist.
        return mParams != null ? mParams
                : getSourceMapping().get("params") != null ? (Map<String, Object>) getSourceMapping().get("params")
                : new HashMap<>();
    }

    public String getQRMapping(String paramName) {
        // Null when "qr" is missing, when it has no "mapping" map, or when that map lacks
        // paramName.
        return mQR != null ?
                ((Map<String, String>) mQR.get("mapping")) != null ?
                        ((Map<String, String>) mQR.get("mapping")).get(paramName)
                        : null
                : null;
    }

    public ReloadTriggers getReloadTriggers() {
        // A new ReloadTriggers is built on each call from the raw "reload_on" map, which may be
        // null.
        return new ReloadTriggers(mReloadOn);
    }

    public Map<String, Object> getReloadOn() {
        return mReloadOn;
    }

    public String getShow() {
        return (String) getSourceMapping().get("show");
    }

    public Object getSource() {
        return mSource;
    }

    /**
     * @return mSource as a List
     */
    public List<Map<String, Object>> getSourceAsList() {
        return CouchTyper.toList(mSource);
    }

    /**
     * @return mSource as {@link Map}
     */
    public Map<String, Object> getSource1stElement() {
        // If the single element is not a Map, the failure is logged and reported, and an empty map
        // is returned so lookups yield null.
        try {
            return (Map<String, Object>) CouchTyper.toSingleElement(mSource);
        } catch (ClassCastException e) {
            String message = "ds.source is not a Map, but: " + mSource;
            Timber.e(e, message);
            ReportingUtils.logHandledException(e, message);
        }
        return Collections.emptyMap();
    }

    /**
     * @return true: if mSource is a List, else false!
     */
    public boolean isSourceList() {
        // Only a List source counts; a single-map source returns false.
        return mSource instanceof List;
    }

    public Map<String, Object> getSourceMapping() {
        Map<String, Object> src = getSource1stElement();
        // Turns a null first element into an empty map, so the mapping getters can call get
        // without a null check.
        return src != null ? src : Collections.EMPTY_MAP;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getView() {
        return (String) getSourceMapping().get("view");
    }

    public Map<String, Object> getWebviewHeaders() {
        try {
            // The catch covers a "headers" value that is not a map, turning it into null.
            return mWebview == null ? null : (Map<String, Object>) mWebview.get("headers");
        } catch (Exception e) {
            return null;
        }
    }

    public String getWebviewHeight() {
        // Unlike getWebviewHeaders, a non-string height here throws ClassCastException.
        return mWebview == null ? null : (String) mWebview.get("height");
    }

    public String getWebviewHeightPhone() {
        // Phone-specific height key; there is no fallback to the generic height.
        return mWebview == null ? null : (String) mWebview.get("height_iPhone");
    }

    public String getWebviewHeightTablet() {
        // Tablet-specific height key; there is no fallback to the generic height.
        return mWebview == null ? null : (String) mWebview.get("height_iPad");
    }

    /**
     * Returns the webview "source" attribute, falling back to its "url" attribute
     */
    public String getWebviewSource() {
        if (mWebview == null) return null;

        String webviewSource = (String) mWebview.get("source");
        String ds_url = (String) mWebview.get("url");
        // "source" is preferred; "url" is used only when "source" is absent.
        return webviewSource == null ? ds_url : webviewSource;
    }

    public String getWebviewPosition() {
        return mWebview == null ? null : (String) mWebview.get("position");
    }

    public Map<String, Object> getWebview() {
        return mWebview;
    }

    /**
     * Can be used to know if source to display is a QR Code reader
     *
     * @return true if field "qr" was present in JSON
     */
    public boolean hasQRCode() {
        return mQR != null;
    }

    public boolean hasWebview() {
        return mWebview != null;
    }

    public boolean isCouchSource() {
        // A missing "type" makes fromString return null, so the check is false.
        return Type.fromString(mType) == Type.Couch;
    }

    public boolean isEnumSource() {
        return Type.fromString(mType) == Type.Enum;
    }

    public Type getSourceType() {
        // Null when "type" is absent, and UNDEFINED when its text matches no constant.
        return Type.fromString(mType);
    }

    public boolean isRawResponse() {
        return mRawResponse;
    }

    public boolean isRawDocument() {
        // Source {"doc_id":"a"} gives true. Adding "show" or "list" gives false, and with no doc
        // id anywhere it is false.
        return getShow() == null
                && getList() == null
                && getDocId() != null;
    }

    /**
     * Declared after its getter but bound the same way; defaults to false.
     */
    @JsonProperty(value = "raw_response")
    boolean mRawResponse;

    @Override
    public int hashCode() {
        // Hashes the same twelve fields equals compares, keeping the two consistent.
        return Objects.hashCode(mCamera, mDefaultItem, mDocId, mHeaders, mLibrary, mParams, mQR, mReloadOn, mSource, mType, mUrl, mWebview);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // instanceof lets subclass instances compare equal on these fields.
        if (!(obj instanceof DataSource)) return false;

        DataSource that = (DataSource) obj;
        return Objects.equal(this.mCamera, that.mCamera) &&
                Objects.equal(this.mDefaultItem, that.mDefaultItem) &&
                Objects.equal(this.mDocId, that.mDocId) &&
                Objects.equal(this.mHeaders, that.mHeaders) &&
                Objects.equal(this.mLibrary, that.mLibrary) &&
                Objects.equal(this.mParams, that.mParams) &&
                Objects.equal(this.mQR, that.mQR) &&
                Objects.equal(this.mReloadOn, that.mReloadOn) &&
                Objects.equal(this.mSource, that.mSource) &&
                Objects.equal(this.mType, that.mType) &&
                Objects.equal(this.mUrl, that.mUrl) &&
                Objects.equal(this.mWebview, that.mWebview);
    }

    @Override
    public String toString() {
        // Null fields are left out of the text, and the boolean flags are never printed.
        return MoreObjects.toStringHelper(this)
                .add("mSource", mSource)
                .add("camera", mCamera)
                .add("mDefaultItem", mDefaultItem)
                .add("mDocId", mDocId)
                .add("mHeaders", mHeaders)
                .add("mLibrary", mLibrary)
                .add("mParams", mParams)
                .add("mQR", mQR)
                .add("mReloadOn", mReloadOn)
                .add("mType", mType)
                .add("mUrl", mUrl)
                .add("mWebview", mWebview)
                .omitNullValues()
                .toString();
    }

    public enum Type {

        JavaScript("javascript"),
        Couch("couch"),
        Enum("enum"),
        URL("url"),
        UNDEFINED("");

        /**
         * Type json name
         */
        private final String type;

        Type(final String type) {
            this.type = type;
        }

        /**
         * Matching ignores case, so "COUCH" gives Couch. Null text returns null, not UNDEFINED,
         * and unmatched text returns UNDEFINED.
         */
        public static Type fromString(String text) {
            if (text == null) return null;

            for (Type t : Type.values()) {
                if (t.type.equalsIgnoreCase(text)) return t;
            }

            return UNDEFINED;
        }

        public String getType() {
            return type;
        }
    }

}
