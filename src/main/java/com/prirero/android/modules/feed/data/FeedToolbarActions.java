/*
 * Holds two lists of app script buttons from a feed block's toolbar section. Each getter replaces
 * a null list with an empty one, and value equality is defined over both lists.
 */
package com.prirero.android.modules.feed.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.prirero.android.models.AppScriptButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The "toolbar_actions" of a feed block: full-width footer actions and the footer block (a row of
 * labels under the text). Both lists start empty, so an absent key reads as "none".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedToolbarActions implements Serializable {

    private static final long serialVersionUID = 3368470611437924116L;

    @JsonProperty("footer_actions")
    private List<AppScriptButton> footerActions = new ArrayList<>();

    @JsonProperty("footer_block")
    private List<AppScriptButton> footerBlock = new ArrayList<>();

    /**
     * No-argument constructor, from which Jackson creates the object before filling its fields.
     */
    public FeedToolbarActions() {
    }

    public List<AppScriptButton> getFooterActions() {
        // Covers an explicit JSON null; the new list is kept, so later reads and additions share
        // it.
        if (footerActions == null) {
            footerActions = new ArrayList<>();
        }
        return footerActions;
    }

    public List<AppScriptButton> getFooterBlock() {
        if (footerBlock == null) {
            footerBlock = new ArrayList<>();
        }
        return footerBlock;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeedToolbarActions that = (FeedToolbarActions) o;
        // Goes through the getters, so null and empty lists compare equal; this can also replace
        // null fields on both objects being compared.
        return Objects.equal(getFooterActions(), that.getFooterActions()) &&
                Objects.equal(getFooterBlock(), that.getFooterBlock());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getFooterActions(), getFooterBlock());
    }
}
