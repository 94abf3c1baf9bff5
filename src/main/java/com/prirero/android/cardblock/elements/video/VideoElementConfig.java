package com.prirero.android.cardblock.elements.video;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.cardblock.elements.CardElementConfig;

/**
 * Configuration of a video element: the URL of the video.
 */
public class VideoElementConfig extends CardElementConfig {

    private static final long serialVersionUID = -1848360470230994826L;

    @JsonProperty("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
