/*
 * Binds an image element from JSON: the picture's URL, size and corner radius, an optional title
 * and subtitle with their styling, and an overlay colour and opacity. No defaults or checks are
 * applied here. Every value is null when its key is absent, and colours and styles stay raw
 * strings for the presenter and view to interpret.
 */
package com.prirero.android.cardblock.elements.image;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.cardblock.elements.CardElementConfig;

/**
 * Configuration of an image element: the image and its title/subtitle overlay.
 */
public class ImageElementConfig extends CardElementConfig {

    private static final long serialVersionUID = 2779012316095512385L;

    @JsonProperty("url")
    private String url;

    /**
     * Height and width are boxed, so a missing dimension is null rather than 0, letting the
     * consumer tell "unset" from zero.
     */
    @JsonProperty("height")
    private Integer height;

    @JsonProperty("width")
    private Integer width;

    @JsonProperty("corner_radius")
    private Integer cornerRadius;

    @JsonProperty("title")
    private String title;

    @JsonProperty("title_color")
    private String titleColor;

    @JsonProperty("title_size")
    private Integer titleSize;

    @JsonProperty("title_style")
    private String titleStyle;

    /**
     * Boxed line limit; null means the JSON gave none.
     */
    @JsonProperty("title_max_lines")
    private Integer titleMaxLines;

    @JsonProperty("subtitle")
    private String subtitle;

    @JsonProperty("subtitle_color")
    private String subtitleColor;

    @JsonProperty("subtitle_size")
    private Integer subtitleSize;

    @JsonProperty("subtitle_style")
    private String subtitleStyle;

    /**
     * The overlay colour is a raw string, parsed only when the view is built.
     */
    @JsonProperty("overlay_color")
    private String overlayColor;

    /**
     * A Float, so fractional values are kept as given; no range is enforced here.
     */
    @JsonProperty("overlay_opacity")
    private Float overlayOpacity;

    public String getUrl() {
        return url;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getCornerRadius() {
        return cornerRadius;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public Integer getTitleSize() {
        return titleSize;
    }

    public String getTitleStyle() {
        return titleStyle;
    }

    public Integer getTitleMaxLines() {
        return titleMaxLines;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSubtitleColor() {
        return subtitleColor;
    }

    public Integer getSubtitleSize() {
        return subtitleSize;
    }

    public String getSubtitleStyle() {
        return subtitleStyle;
    }

    public String getOverlayColor() {
        return overlayColor;
    }

    public Float getOverlayOpacity() {
        return overlayOpacity;
    }
}
