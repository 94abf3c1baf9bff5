package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen listing nav docs as rows: header rows first, then the element rows.
 */
public class EnumNavDoc extends NavDoc {
    private static final long serialVersionUID = 1728420434838150301L;

    @JsonProperty("headers")
    private List<RowNavDoc> headers;

    @JsonProperty("elements")
    private List<RowNavDoc> elements;

    /**
     * Never null.
     */
    public List<RowNavDoc> getHeaders() {
        return headers != null ? headers : new ArrayList<RowNavDoc>();
    }

    /**
     * Never null.
     */
    public List<RowNavDoc> getElements() {
        return elements != null ? elements : new ArrayList<RowNavDoc>();
    }
}
