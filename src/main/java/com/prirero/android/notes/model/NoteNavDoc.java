package com.prirero.android.notes.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.navdoc.NavDoc;

import java.io.Serializable;

/**
 * Nav doc of the note screen (note_nav): the note to show (none for a new note), the document it
 * belongs to, and the scripts that replace the database save and delete.
 */
public class NoteNavDoc extends NavDoc {

    private static final long serialVersionUID = -1440339916106233549L;

    @JsonProperty("doc_id")
    private String docId;

    @JsonProperty("parent_doc_id")
    private String parentDocId;

    @JsonProperty("actions")
    private NoteActions actions;

    public String getDocId() {
        return docId;
    }

    public String getParentDocId() {
        return parentDocId;
    }

    /**
     * Never null: absent actions give an instance with no scripts.
     */
    public NoteActions getActions() {
        if (actions == null) {
            actions = new NoteActions();
        }
        return actions;
    }

    /**
     * Each script is null when not configured.
     */
    public static class NoteActions implements Serializable {

        private static final long serialVersionUID = 2365934750914562093L;

        @JsonProperty("parent")
        private AppScriptInfo parent;

        @JsonProperty("delete_button")
        private AppScriptInfo deleteButton;

        @JsonProperty("save")
        private AppScriptInfo save;

        public AppScriptInfo getParent() {
            return parent;
        }

        public AppScriptInfo getDeleteButton() {
            return deleteButton;
        }

        public AppScriptInfo getSave() {
            return save;
        }
    }
}
