/*
 * Holds the parsed content of a card block. Jackson fills the element list from the block's
 * "elements" array, and each entry becomes a CardElementImpl subclass chosen by its "type".
 * Equality and hash combine the parent content with that list, so two contents match only when
 * both parts match, elements compared in order.
 */
package com.prirero.android.cardblock.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.prirero.android.cardblock.elements.CardElementImpl;
import com.prirero.android.models.block.BlockContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of a card block: its elements, in display order. Each element is read through
 * {@link CardElementImpl}'s "type" property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardBlockContent extends BlockContent {

    private static final long serialVersionUID = -7016338126587338416L;

    /**
     * Transient, so Java serialization leaves the list out, while Jackson still binds it through
     * the annotation; an instance built by Jackson starts from the empty list until "elements" is
     * read.
     */
    @JsonProperty("elements")
    private transient List<CardElementImpl> elements = new ArrayList<>();

    public List<CardElementImpl> getElements() {
        return elements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The parent's fields are compared first, so equal element lists alone do not make two
        // contents equal.
        if (!super.equals(o)) return false;
        CardBlockContent that = (CardBlockContent) o;
        // Objects.equal is null-safe; list equality walks both lists in order, using each
        // element's own equals.
        return Objects.equal(elements, that.elements);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), elements);
    }
}
