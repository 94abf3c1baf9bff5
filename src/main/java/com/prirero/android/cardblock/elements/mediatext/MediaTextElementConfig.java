/*
 * Binds a media-text element from JSON: an image with shape, size and corner radius, then a title,
 * a subtitle and a side title, each with size, style and colour. The side title can carry a tap
 * action. Nothing is validated or defaulted here, and every value is null when its key is absent.
 * Shape, style and colour stay raw strings until a presenter maps them.
 */
package com.prirero.android.cardblock.elements.mediatext;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.cardblock.elements.CardElementConfig;

/**
 * Configuration of a media-text element.
 */
public class MediaTextElementConfig extends CardElementConfig {

    private static final long serialVersionUID = 4404372208311906655L;

    @JsonProperty("image_url")
    private String imageUrl;

    /**
     * A raw string. CardElementShape.fromString maps "circle" (any case, trimmed) to CIRCLE and
     * anything else, null included, to SQUARE.
     */
    @JsonProperty("image_shape")
    private String imageShape;

    /**
     * Boxed image dimensions, null when absent rather than 0.
     */
    @JsonProperty("image_height")
    private Integer imageHeight;

    @JsonProperty("image_width")
    private Integer imageWidth;

    @JsonProperty("image_corner_radius")
    private Integer imageCornerRadius;

    @JsonProperty("title")
    private String title;

    @JsonProperty("title_size")
    private Integer titleSize;

    @JsonProperty("title_style")
    private String titleStyle;

    @JsonProperty("title_color")
    private String titleColor;

    /**
     * Bound from the JSON key "title_max_lines"; only the Java name differs.
     */
    @JsonProperty("title_max_lines")
    private Integer titleMaxNumOfLines;

    @JsonProperty("subtitle")
    private String subtitle;

    @JsonProperty("subtitle_size")
    private Integer subtitleSize;

    @JsonProperty("subtitle_style")
    private String subtitleStyle;

    @JsonProperty("subtitle_color")
    private String subtitleColor;

    /**
     * Bound from "subtitle_max_lines"; its getter spells the name getSubTitleMaxNumOfLines, with a
     * capital T.
     */
    @JsonProperty("subtitle_max_lines")
    private Integer subTitleMaxNumOfLines;

    /**
     * Optional side title, shown beside the main text; it has no max-lines setting of its own.
     */
    @JsonProperty("side_title")
    private String sideTitle;

    @JsonProperty("side_title_size")
    private Integer sideTitleSize;

    @JsonProperty("side_title_style")
    private String sideTitleStyle;

    @JsonProperty("side_title_color")
    private String sideTitleColor;

    /**
     * A nested object read into MediaTextElementSideTitleActionImpl; null when the JSON has no
     * "side_title_action".
     */
    @JsonProperty("side_title_action")
    private MediaTextElementSideTitleActionImpl sideTitleAction;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageShape() {
        return imageShape;
    }

    public Integer getImageHeight() {
        return imageHeight;
    }

    public Integer getImageWidth() {
        return imageWidth;
    }

    public Integer getImageCornerRadius() {
        return imageCornerRadius;
    }

    public String getTitle() {
        return title;
    }

    public Integer getTitleSize() {
        return titleSize;
    }

    public String getTitleStyle() {
        return titleStyle;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public Integer getTitleMaxNumOfLines() {
        return titleMaxNumOfLines;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Integer getSubtitleSize() {
        return subtitleSize;
    }

    public String getSubtitleStyle() {
        return subtitleStyle;
    }

    public String getSubtitleColor() {
        return subtitleColor;
    }

    public Integer getSubTitleMaxNumOfLines() {
        return subTitleMaxNumOfLines;
    }

    public String getSideTitle() {
        return sideTitle;
    }

    public Integer getSideTitleSize() {
        return sideTitleSize;
    }

    public String getSideTitleStyle() {
        return sideTitleStyle;
    }

    public String getSideTitleColor() {
        return sideTitleColor;
    }

    public MediaTextElementSideTitleActionImpl getSideTitleAction() {
        return sideTitleAction;
    }
}
