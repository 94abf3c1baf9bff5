/*
 * Holds a feed block's contextual menu icon and its action list, with a getter that never returns
 * null.
 */
package com.prirero.android.modules.feed.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The "contextual_menu" of a feed block: the icon that opens it and its entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedContextualMenu implements Serializable {

    private static final long serialVersionUID = 4958003335215376802L;

    @JsonProperty("icon_url")
    private String iconUrl;

    @JsonProperty("actions")
    private List<FeedContextualMenuAction> actions = new ArrayList<>();

    public String getIconUrl() {
        return iconUrl;
    }

    public List<FeedContextualMenuAction> getActions() {
        // An explicit JSON null replaces the initial list; the fresh list is stored, so later
        // additions through the returned reference persist.
        if (actions == null) {
            actions = new ArrayList<>();
        }
        return actions;
    }
}
