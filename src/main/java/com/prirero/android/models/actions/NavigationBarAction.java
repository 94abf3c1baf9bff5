package com.prirero.android.models.actions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.AppScriptInfo;

/**
 * A menu item of a nav doc's toolbar ("nav_bar_actions"): a title and/or icon, and the app script
 * (path and params) it runs. The executing flag keeps a running script from being started twice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NavigationBarAction extends AppScriptInfo {
    private static final long serialVersionUID = 2963452005151232409L;

    @JsonProperty("title")
    private String title;

    @JsonProperty("icon_url")
    private String iconUrl;

    @JsonProperty("key")
    private String actionKey;

    private transient boolean executing;

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getActionKey() {
        return actionKey;
    }

    public boolean isExecuting() {
        return executing;
    }

    public void setExecuting(boolean executing) {
        this.executing = executing;
    }
}
