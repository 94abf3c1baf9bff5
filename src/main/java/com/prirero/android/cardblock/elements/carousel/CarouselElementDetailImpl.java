/*
 * Binds a carousel's "detail" link from JSON. Label text, size and colour are returned as read.
 * Only the style is converted, and a missing style is reported as null so the presenter can choose
 * its default.
 */
package com.prirero.android.cardblock.elements.carousel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;

import java.io.Serializable;

/**
 * The "detail" link of a carousel, read from JSON:
 * {"label": "...", "label_size": 14, "label_color": "#...", "label_style": "bold", "action": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarouselElementDetailImpl implements CarouselElementContract.CarouselDetail, Serializable {

    private static final long serialVersionUID = 7703406357209851017L;

    @JsonProperty("label")
    private String label;

    /**
     * A primitive int, so a missing "label_size" reads as 0 and cannot be told apart from an
     * explicit 0.
     */
    @JsonProperty("label_size")
    private int labelSize;

    @JsonProperty("label_color")
    private String labelColor;

    @JsonProperty("label_style")
    private String labelStyle;

    /**
     * Null when the JSON has no "action" object.
     */
    @JsonProperty("action")
    private CarouselElementDetailActionImpl detailAction;

    @Override
    public int getLabelSize() {
        return labelSize;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getLabelColor() {
        // Returned as the raw string; turning it into a colour int is left to the caller.
        return labelColor;
    }

    /**
     * Null when no style is configured, so the presenter applies its default.
     */
    @Override
    public TextElementStyleType getLabelStyle() {
        // For example, a null or empty "label_style" gives null, while "bold" is passed to
        // TextElementStyleType.fromString.
        return labelStyle == null || labelStyle.isEmpty() ? null : TextElementStyleType.fromString(labelStyle);
    }

    @Override
    public CarouselElementContract.CarouselDetailAction getDetailAction() {
        return detailAction;
    }
}
