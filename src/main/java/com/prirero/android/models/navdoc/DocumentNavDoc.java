/*
 * Extends the note screen definition with the settings a document viewer reads from its JSON:
 * feature flags, live voting and slide-session settings, allowed annotation types, action-bar
 * buttons and the document's location. The flags default to off, except the thumbnails bar, which
 * defaults to on. Derived checks combine fields. Live features count as enabled only when their
 * settings object is present and reports enabled or valid. Annotation checks search the string
 * list that CouchTyper builds from the untyped annotations value.
 */
package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.navdocsections.ActionBarButtonData;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;
import com.prirero.android.models.navdocsections.LiveVotingSettings;
import com.prirero.android.models.pdf.AnnotationType;
import com.prirero.android.notes.model.NoteNavDoc;

import java.util.Collections;
import java.util.List;

public class DocumentNavDoc extends NoteNavDoc {
    private static final long serialVersionUID = -855468535331462845L;

    @JsonProperty("file_sharing_enabled")
    private boolean fileSharingEnabled = false;
    @JsonProperty("text_reflow_enabled")
    private boolean textReflowEnabled = false;
    @JsonProperty("follow_link_enabled")
    private boolean documentLinksEnabled = false;
    /**
     * Unlike the other flags, the thumbnails bar stays on when the JSON omits it.
     */
    @JsonProperty("thumbnails_bar_enabled")
    private boolean pageBarEnabled = true;
    @JsonProperty("text_select_and_copy_enabled")
    private boolean selectAndCopyEnabled = false;
    @JsonProperty("text_search_enabled")
    private boolean textSearchEnabled = false;
    @JsonProperty ("live_polling")
    private LiveVotingSettings liveVotingSettings;

    @JsonProperty("slidesession")
    private LiveSlidesSettings liveSlidesSettings;

    /**
     * Kept untyped. getAllowedAnnotationTypes converts it to a list of type strings through
     * CouchTyper on every call.
     */
    @JsonProperty("annotations")
    private Object annotations;

    @JsonProperty("navbar_right_items")
    private List<ActionBarButtonData> actionBarButtons;

    @JsonProperty("doc_location")
    private String docLocation;

    @JsonProperty("url")
    private String url;

    public String getUrl() {
        return url;
    }

    public String getDocLocation() {
        // A null or empty doc_location falls back to the url field, which may itself be null.
        if (!Strings.isNullOrEmpty(docLocation)) return docLocation;
        return getUrl();
    }

    public LiveVotingSettings getLiveVotingSettings() {
        return liveVotingSettings;
    }

    public boolean isLiveVotingEnabled() {
        // Absent live_polling settings count as disabled, without dereferencing null.
        return null != liveVotingSettings && liveVotingSettings.isEnabled();
    }

    public LiveSlidesSettings getLiveSlidesSettings() {
        return liveSlidesSettings;
    }

    public boolean isLiveSlidesEnabled() {
        return null != liveSlidesSettings && liveSlidesSettings.isValid();

    }

    public boolean isFileSharingEnabled() {
        return fileSharingEnabled;
    }

    public boolean isTextReflowEnabled() {
        return textReflowEnabled;
    }

    public boolean isSelectAndCopyEnabled() {
        return selectAndCopyEnabled;
    }

    public boolean isTextSearchEnabled() {
        return textSearchEnabled;
    }

    public boolean hasParentDoc() {
        return getParentDocId() != null;
    }

    public boolean isAnyAnnotationsAllowed() {
        List<String> allowedAnnotationTypes = getAllowedAnnotationTypes();
        // Requires a parent document as well as at least one of the text or highlight types. The
        // two single-type checks below do not look at the parent.
        return (hasParentDoc() &&
                (allowedAnnotationTypes.contains(AnnotationType.TEXT.getStringValue()) ||
                 allowedAnnotationTypes.contains(AnnotationType.HIGHLIGHT.getStringValue())));
    }

    public boolean isTextAnnotationsAllowed() {
        return getAllowedAnnotationTypes().contains(AnnotationType.TEXT.getStringValue());
    }

    public boolean isHighlightAnnotationsAllowed() {
        return getAllowedAnnotationTypes().contains(AnnotationType.HIGHLIGHT.getStringValue());
    }

    protected List<String> getAllowedAnnotationTypes() {
        return CouchTyper.toList(annotations);
    }

    public List<ActionBarButtonData> getActionBarButtons() {
        // Without navbar_right_items this returns the shared immutable empty list, so callers
        // never get null but must not add to the result.
        return actionBarButtons != null ? actionBarButtons : Collections.<ActionBarButtonData>emptyList();
    }

    public boolean isDocumentLinksEnabled() {
        return documentLinksEnabled;
    }

    public boolean isPageBarEnabled() {
        return pageBarEnabled;
    }
}
