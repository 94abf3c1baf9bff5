package com.prirero.android.models.navdocsections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;

import java.io.Serializable;

/**
 * Live voting of a document (live slides): whether it is on, the vote/comment nav doc that shows
 * the voting, and the interactive session shown when the slides name none.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveVotingSettings implements Serializable {

    private static final long serialVersionUID = 5250432218104316014L;

    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("nav")
    private VoteCommentNavDoc voteCommentNavDoc;

    @JsonProperty("default_session_id")
    private String defaultSessionId;

    public boolean isEnabled() {
        return enabled && voteCommentNavDoc != null;
    }

    public VoteCommentNavDoc getVoteCommentNavDoc() {
        return voteCommentNavDoc;
    }

    public String getDefaultSessionId() {
        return defaultSessionId;
    }
}
