/*
 * Serializable description of a script to run: its path and its parameters, bound from the JSON
 * keys "path" and "params", with the older "target" key as a path fallback. Instances are built by
 * Jackson, by fromPathAndParams, or by clone.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

public class AppScriptInfo implements Serializable {

    private static final long serialVersionUID = 6682546710442774706L;

    /**
     * Path of the javascript to run
     */
    @JsonProperty("path")
    protected String jsPath;


    /**
     * Parameters passed to the script
     */
    @JsonProperty("params")
    protected Map<String, Object> params;

    public String getJsPath() {
        // "path" wins when both keys are present; target has no setter and is filled only from
        // JSON.
        return jsPath != null? jsPath : target;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    @JsonProperty("target")
    @Deprecated
    private String target;

    public void setJsPath(String jsPath) {
        this.jsPath = jsPath;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", jsPath)
                .add("params", params)
                .toString();
    }

    public static AppScriptInfo clone(AppScriptInfo appScriptInfo) {
        // Deep copy by serialization round trip, which fails unless every params value is
        // Serializable.
        return SerializationUtils.clone(appScriptInfo);
    }

    public static AppScriptInfo fromPathAndParams(final String path, Map<String, Object> params) {
        // The given map is stored as is, so later changes to it are seen by this object.
        AppScriptInfo appScriptInfo = new AppScriptInfo();
        appScriptInfo.setJsPath(path);
        appScriptInfo.setParams(params);
        return appScriptInfo;
    }
}
