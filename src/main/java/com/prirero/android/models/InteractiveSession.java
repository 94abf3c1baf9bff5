package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.io.Serializable;
import java.util.Map;

/**
 * An interactive session document (live voting and Q&amp;A of a session): its "vote" section
 * (title, values, confirm, ...) and its "comments" section (anonymous switch, repliers, ...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InteractiveSession extends PrireRoDocument implements Serializable {
    private static final long serialVersionUID = 4154218430453451658L;

    @JsonProperty("vote")
    private Map<String, Object> voteInfo;

    @JsonProperty("comments")
    private Map<String, Object> comments;

    public Map<String, Object> getVoteInfo() {
        return voteInfo;
    }

    public Map<String, Object> getComments() {
        return comments;
    }

    public boolean hasVotes() {
        return voteInfo != null && !voteInfo.isEmpty();
    }

    public boolean hasComments() {
        return comments != null && !comments.isEmpty();
    }
}
