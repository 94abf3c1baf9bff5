package com.prirero.android.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Base of the documents stored through {@link PrireRoDatabase}: the CouchDB id and revision, kept
 * in "_id" and "_rev". A null id or revision is left out of the JSON, so the database assigns one.
 */
public class PrireRoDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("_id")
    protected String id;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("_rev")
    protected String revision;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
