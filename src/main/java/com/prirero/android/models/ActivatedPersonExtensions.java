package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "activatedperson_extensions" document: named data sources whose results extend the
 * activated person (each key becomes a mapping of the person in Mustache and app scripts).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivatedPersonExtensions extends PrireRoDocument implements Serializable {
    private static final long serialVersionUID = -8160996400338802235L;

    @JsonProperty("ds")
    private LinkedHashMap<String, DataSource> dsValues;

    /**
     * Never null.
     */
    public Map<String, DataSource> getDsValues() {
        if (dsValues == null) {
            dsValues = new LinkedHashMap<>();
        }
        return dsValues;
    }
}
