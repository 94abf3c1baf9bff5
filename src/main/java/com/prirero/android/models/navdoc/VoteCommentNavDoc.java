package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;

/**
 * Voting and Q&amp;A of an interactive session. The session is embedded ("data"), named by the data
 * source's doc id, or set by live slides (with the live slides settings, so the voting follows
 * the slides).
 */
public class VoteCommentNavDoc extends NavDoc {
    private static final long serialVersionUID = -2200612316853484733L;

    @JsonProperty("data")
    private InteractiveSession votingData;

    @JsonProperty("interactive_session_doc_id")
    private String interactiveSessionDocId;

    private LiveSlidesSettings liveSlidesVotingSettings;

    public InteractiveSession getVotingData() {
        return votingData;
    }

    public String getInteractiveSessionDocId() {
        return interactiveSessionDocId;
    }

    public void setInteractiveSessionDocId(String interactiveSessionDocId) {
        this.interactiveSessionDocId = interactiveSessionDocId;
    }

    public LiveSlidesSettings getLiveSlidesVotingSettings() {
        return liveSlidesVotingSettings;
    }

    public void setLiveSlidesVotingSettings(LiveSlidesSettings liveSlidesVotingSettings) {
        this.liveSlidesVotingSettings = liveSlidesVotingSettings;
    }

    public boolean isLiveSlidesVotingEnabled() {
        return liveSlidesVotingSettings != null && liveSlidesVotingSettings.isValid();
    }
}
