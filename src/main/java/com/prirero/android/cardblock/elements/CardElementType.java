package com.prirero.android.cardblock.elements;

import com.prirero.android.cardblock.elements.actions.ActionsElementViewImpl;
import com.prirero.android.cardblock.elements.carousel.CarouselElementViewImpl;
import com.prirero.android.cardblock.elements.divider.DividerElementViewImpl;
import com.prirero.android.cardblock.elements.image.ImageElementViewImpl;
import com.prirero.android.cardblock.elements.mediatext.MediaTextElementViewImpl;
import com.prirero.android.cardblock.elements.tag.TagElementViewImpl;
import com.prirero.android.cardblock.elements.text.TextElementViewImpl;
import com.prirero.android.cardblock.elements.video.VideoElementViewImpl;

/**
 * Kinds of card elements. The type string is the "type" value of an element in the card JSON
 * (see the sub types listed on {@link CardElementImpl}).
 */
public enum CardElementType {
    TEXT(Names.TEXT, TextElementViewImpl.class),
    IMAGE(Names.IMAGE, ImageElementViewImpl.class),
    MEDIATEXT(Names.MEDIATEXT, MediaTextElementViewImpl.class),
    DIVIDER(Names.DIVIDER, DividerElementViewImpl.class),
    TAG(Names.TAG, TagElementViewImpl.class),
    ACTIONS(Names.ACTIONS, ActionsElementViewImpl.class),
    CAROUSEL(Names.CAROUSEL, CarouselElementViewImpl.class),
    VIDEO(Names.VIDEO, VideoElementViewImpl.class),
    UNKNOWN("", null);

    /**
     * JSON names of the element types, usable in annotations.
     */
    public static final class Names {
        public static final String TEXT = "text";
        public static final String IMAGE = "image";
        public static final String MEDIATEXT = "mediatext";
        public static final String DIVIDER = "divider";
        public static final String TAG = "tag";
        public static final String ACTIONS = "actions";
        public static final String CAROUSEL = "carousel";
        public static final String VIDEO = "video";

        private Names() {
        }
    }

    private final String typeString;
    private final Class<? extends CardElementImpl> elementClass;

    CardElementType(String typeString, Class<? extends CardElementImpl> elementClass) {
        this.typeString = typeString;
        this.elementClass = elementClass;
    }

    public String getTypeString() {
        return typeString;
    }

    /**
     * Case-insensitive match on the type string; unknown or null gives UNKNOWN.
     */
    public static CardElementType fromString(String value) {
        for (CardElementType t : values()) {
            if (t != UNKNOWN && t.typeString.equalsIgnoreCase(value)) {
                return t;
            }
        }
        return UNKNOWN;
    }

    /**
     * The type whose element class is the given class (or one of its super classes).
     */
    public static CardElementType fromElementClass(Class<?> clazz) {
        for (CardElementType t : values()) {
            if (t.elementClass != null && t.elementClass.isAssignableFrom(clazz)) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
