package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An audio or video nav doc: the media URL, its title, whether it plays at once and whether the
 * file is cached.
 */
public class MediaNavDoc extends NavDoc {
    private static final long serialVersionUID = 6283941030779312516L;

    @JsonProperty("media_url")
    private String mediaUrl;

    @JsonProperty("media_title")
    private String mediaTitle;

    @JsonProperty("autoplay")
    private boolean autoPlay;

    @JsonProperty("cache")
    private boolean cache;

    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * Falls back to the nav doc's title.
     */
    public String getMediaTitle() {
        return mediaTitle != null ? mediaTitle : getTitle();
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean shouldCache() {
        return cache;
    }
}
