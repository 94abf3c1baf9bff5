package com.prirero.android.cardblock.elements.tag;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.cardblock.elements.CardElementConfig;

import java.util.List;

/**
 * Configuration of a tag list element: an optional title, the tags and whether a tap moves the
 * selection.
 */
public class TagElementConfig extends CardElementConfig {

    private static final long serialVersionUID = 8443306338126446611L;

    @JsonProperty("title")
    private String title;

    @JsonProperty("selectable")
    private boolean selectable;

    @JsonProperty("tags")
    private List<TagElementImpl> tagElements;

    public String getTitle() {
        return title;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public List<TagElementImpl> getTagElements() {
        return tagElements;
    }
}
