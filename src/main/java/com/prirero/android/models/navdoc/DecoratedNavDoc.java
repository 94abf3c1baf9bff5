package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.fragments.NavFragment;

/**
 * A list nav doc whose rows can be decorated: plain, with an index, or grouped by the value of
 * the "index_key" template.
 */
public class DecoratedNavDoc extends SearchableAndFilterableNavDoc {
    private static final long serialVersionUID = 5913052366126433931L;

    @JsonProperty("decoration")
    private String decoration;

    @JsonProperty("index_key")
    private String indexKey;

    public NavFragment.DecorationType getDecorationType() {
        return NavFragment.DecorationType.fromString(decoration);
    }

    public String getIndexKey() {
        return indexKey;
    }
}
