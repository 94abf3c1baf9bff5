package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.prirero.android.models.navdoc.NavDoc;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's menu ("nav_spotman"): its rows, and whether the banner layout is used (then the
 * profile row is shown as the larger profile_new_row_nav). Its navtype picks no subtype.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SpotManNavDoc extends NavDoc {
    private static final long serialVersionUID = -5163357446094436236L;

    @JsonProperty("elements")
    private List<SpotManRowNavDoc> elements;

    @JsonProperty("banner_layout")
    private boolean bannerLayoutEnabled;

    /**
     * Never null.
     */
    public List<SpotManRowNavDoc> getElements() {
        return elements != null ? elements : new ArrayList<SpotManRowNavDoc>();
    }

    public boolean isBannerLayoutEnabled() {
        return bannerLayoutEnabled;
    }
}
