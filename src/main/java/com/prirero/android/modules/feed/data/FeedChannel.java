/*
 * Holds a feed post's channel name and preposition, with getters that never return null and value
 * equality built on those getters.
 */
package com.prirero.android.modules.feed.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * The feed (channel) a post was made in, shown after the author as "author preposition name",
 * e.g. "Ann in General".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedChannel implements Serializable {

    private static final long serialVersionUID = -6029170591566411874L;

    @JsonProperty("name")
    private String name = "";

    @JsonProperty("preposition")
    private String preposition = "";

    public String getName() {
        // An explicit JSON null can overwrite the "" default, so the getter maps null back to "".
        return name != null ? name : "";
    }

    public String getPreposition() {
        return preposition != null ? preposition : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeedChannel that = (FeedChannel) o;
        // Compares through the getters, so a null field equals an empty string; hashCode uses the
        // same getters to stay consistent with equals.
        return Objects.equal(getName(), that.getName()) && Objects.equal(getPreposition(), that.getPreposition());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getName(), getPreposition());
    }
}
