/*
 * Holds a note as Jackson reads and writes it in JSON, with snake_case property names. Unknown
 * properties are ignored and null fields are left out of the output. The element classes are
 * polymorphic: Jackson reads the existing "type" property to pick TextNoteElement for "text" or
 * ImageNoteElement for "image". Because that property stays visible, the Type field is filled as
 * well. Each element constructor sets its own Type, so elements built in code also serialize with
 * the right discriminator.
 */
package com.prirero.android.notes.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.prirero.android.api.PrireRoDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A note in the event database. Plain notes keep their text in content; rich notes keep an
 * ordered list of text and image elements. Timestamps are in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NoteDocument extends PrireRoDocument {

    private static final long serialVersionUID = -6107524790733398410L;

    /**
     * This is the fp_type value written for notes. The field has no setter, so in code it only
     * changes when Jackson reads another value from JSON.
     */
    public static final String FP_TYPE = "note";

    @JsonProperty("fp_type")
    private String fpType = FP_TYPE;

    @JsonProperty("parent_doc_id")
    private String parentDocId;

    @JsonProperty("content")
    private String content;

    /**
     * Starts as an empty list, so a plain note or JSON lacking note_elements still gives a
     * non-null list. setNoteElements can replace it with anything, including null.
     */
    @JsonProperty("note_elements")
    private List<NoteElement> noteElements = new ArrayList<>();

    /**
     * Boxed so that an unset time stays null and, under NON_NULL, is left out of the JSON. The
     * setters take a primitive, so code that has set a time cannot clear it back to null.
     */
    @JsonProperty("timestamp_edited")
    private Long timestampEdited;

    @JsonProperty("timestamp_persistent")
    private Long timestampPersistent;

    public String getFpType() {
        return fpType;
    }

    public String getParentDocId() {
        return parentDocId;
    }

    public void setParentDocId(String parentDocId) {
        this.parentDocId = parentDocId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<NoteElement> getNoteElements() {
        return noteElements;
    }

    public void setNoteElements(List<NoteElement> noteElements) {
        this.noteElements = noteElements;
    }

    public Long getTimestampEdited() {
        return timestampEdited;
    }

    public void setTimestampEdited(long timestampEdited) {
        this.timestampEdited = timestampEdited;
    }

    public Long getTimestampPersistent() {
        return timestampPersistent;
    }

    public void setTimestampPersistent(long timestampPersistent) {
        this.timestampPersistent = timestampPersistent;
    }

    /**
     * One part of a rich note; "type" tells text from image.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
    @JsonSubTypes({
            // These names must match the @JsonProperty values of Type. An element whose "type" is
            // missing or different has no subtype to map to.
            @JsonSubTypes.Type(value = TextNoteElement.class, name = "text"),
            @JsonSubTypes.Type(value = ImageNoteElement.class, name = "image")
    })
    public abstract static class NoteElement implements Serializable {

        private static final long serialVersionUID = 4313591866187006264L;

        // The constants serialize as the lowercase names given here, not as TEXT or IMAGE.
        public enum Type {
            @JsonProperty("text")
            TEXT,
            @JsonProperty("image")
            IMAGE
        }

        @JsonProperty("type")
        private Type type;

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }
    }

    public static class TextNoteElement extends NoteElement {

        private static final long serialVersionUID = -2383541924722880195L;

        @JsonProperty("text")
        private String text;

        /**
         * Sets the type when the object is built. When Jackson reads an element it sets type again
         * from the visible "type" property, which holds the same value that chose this subtype.
         */
        public TextNoteElement() {
            setType(Type.TEXT);
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public static class ImageNoteElement extends NoteElement {

        private static final long serialVersionUID = 1952407446417389128L;

        @JsonProperty("url")
        private String url;

        /**
         * Seconds; also the tag of the image view showing this element.
         */
        @JsonProperty("timestamp")
        private long timestamp;

        /**
         * The image to upload: content_type and data (its uri).
         */
        @JsonProperty("image_data")
        private HashMap<String, Object> imageData;

        public ImageNoteElement() {
            setType(Type.IMAGE);
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Being a primitive, the timestamp is never null and is therefore always written, as 0
         * when never set.
         */
        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public HashMap<String, Object> getImageData() {
            return imageData;
        }

        public void setImageData(HashMap<String, Object> imageData) {
            this.imageData = imageData;
        }
    }
}
