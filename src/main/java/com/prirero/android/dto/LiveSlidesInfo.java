/*
 * Jackson-bound message describing the live presentation state: a mode string, a 1-based slide
 * index and optional polling details. Getter and setter detection is off, so JSON binds straight
 * to the annotated fields. The public getters translate those fields for callers: getMode maps the
 * raw string onto LiveMode, and getPageToDisplay shifts the index to 0-based.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.InteractiveSession;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class LiveSlidesInfo {

    /**
     * Smallest slide index accepted from the message; lower values are treated as absent.
     */
    private static final int MIN_PAGE_WS_NUMBER = 1;
    private static final int WS_PAGE_OFFSET = 1;

    @JsonProperty("mode")
    String mMode;

    @JsonProperty("slideindex")
    Integer mPageToDisplay;

    @JsonProperty("polling")
    LiveVoteInfo mVotingInfo;

    public LiveMode getMode() {
        return LiveMode.fromString(mMode);
    }

    /**
     * Gets the page number sent in the WS MINUS 1 because
     * it comes 1 based and we operate 0-based.
     * @return 0-base index of the slide to display, or null
     */
    public Integer getPageToDisplay() {
        // For example slideindex 3 gives 2, while 0, negative values or a missing field give null.
        if (mPageToDisplay == null || mPageToDisplay < MIN_PAGE_WS_NUMBER) return null;
        return mPageToDisplay - WS_PAGE_OFFSET;
    }


    public LiveVoteInfo getVotingInfo() {
        return mVotingInfo;
    }

    /**
     * Bound the same way as the outer class, straight to its annotated fields.
     */
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class LiveVoteInfo {

        public String getVoteQuestionId() {
            return mVoteQuestionId;
        }

        public InteractiveSession getVoteNavDoc() {
            return mVoteNavDoc;
        }

        @JsonProperty("question_id")
        String mVoteQuestionId;

        @JsonProperty("interactivesession_doc")
        InteractiveSession mVoteNavDoc;
    }

    public enum LiveMode {
        SLIDES("slide"),
        Voting("polling"),
        UNDEFINED("");

        final String stringValue;

        LiveMode(String stringValue) {
            this.stringValue = stringValue;
        }

        /**
         * A null mode gives UNDEFINED; otherwise the input is trimmed and compared
         * case-sensitively, so " slide " gives SLIDES but "Slide" gives UNDEFINED.
         */
        public static LiveMode fromString(String mode) {
            if (mode == null) return UNDEFINED;

            // Values are checked in declaration order and the first match wins.
            for (LiveMode currentMode : values()) {
                if (mode.trim().equals(currentMode.stringValue)) {
                    return currentMode;
                }
            }

            return UNDEFINED;
        }
    }
}
