package com.prirero.android.modules.feed.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.prirero.android.models.LinkedText;
import com.prirero.android.models.block.BlockContent;
import com.prirero.android.modules.feed.InlineBlockInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared content of feed blocks: the time line, the links inside the text, the inline (reply)
 * blocks shown under the block and the page to ask for when loading earlier replies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseFeedContent extends BlockContent implements Serializable {

    private static final long serialVersionUID = -2263580845297012452L;

    @JsonProperty("time")
    private String time;

    @JsonProperty("links")
    private List<LinkedText> links;

    /**
     * Mutable: "blocks:insert" notifications and "load previous" results add to it.
     */
    @JsonProperty("inline_blocks")
    private List<InlineBlockInfo> inlineBlocks = new ArrayList<>();

    /**
     * Passed as the "page" parameter of the load-previous script. Null when there is no earlier
     * page.
     */
    @JsonProperty("previous_page")
    private Map<String, Object> previousPage;

    public String getTime() {
        return time;
    }

    public List<LinkedText> getLinks() {
        return links;
    }

    public List<InlineBlockInfo> getInlineBlocks() {
        if (inlineBlocks == null) {
            inlineBlocks = new ArrayList<>();
        }
        return inlineBlocks;
    }

    public Map<String, Object> getPreviousPage() {
        return previousPage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        BaseFeedContent that = (BaseFeedContent) o;
        return Objects.equal(time, that.time) &&
                Objects.equal(links, that.links) &&
                Objects.equal(getInlineBlocks(), that.getInlineBlocks()) &&
                Objects.equal(previousPage, that.previousPage);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), time, links, getInlineBlocks(), previousPage);
    }
}
