/*
 * Holds one voting choice that Jackson fills from the JSON keys value, label, description,
 * image_url, chart_color and absolute_result, plus loading and selection flags that carry no JSON
 * annotation. As a Chartable it exposes its chart color and absolute count, and compareTo orders
 * options by that count, largest first.
 */
package com.prirero.android.models.voting;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class VotingOption implements Chartable, Serializable {

    private static final long serialVersionUID = -884398199268735793L;

    /**
     * The no-argument constructor lets Jackson create the instance before it sets the annotated
     * fields.
     */
    public VotingOption() {}

    @JsonProperty("value")
    private int serverValue;

    @JsonProperty("label")
    private String label;

    @JsonProperty("description")
    private String description;

    @JsonProperty("image_url")
    private String imageUrl;

    @JsonProperty("chart_color")
    private String color;

    @JsonProperty("absolute_result")
    private int absoluteValue;

    private boolean isLoading = false;
    private boolean isSelected = false;

    public int getServerValue() {
        return serverValue;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getColor() {
        return color;
    }

    @Override
    public int getAbsoluteValue() {
        return absoluteValue;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Sorts larger counts first: an option at 10 compared with one at 3 returns -1, so it comes
     * first, and equal counts return 0.
     */
    @Override
    public int compareTo(Chartable chartable) {
        if (absoluteValue > chartable.getAbsoluteValue()) {
            return -1;
        } else if (absoluteValue < chartable.getAbsoluteValue()) {
            return 1;
        }
        return 0;
    }
}
