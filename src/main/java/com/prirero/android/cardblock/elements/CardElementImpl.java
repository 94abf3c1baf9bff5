package com.prirero.android.cardblock.elements;

import android.view.View;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.prirero.android.cardblock.elements.actions.ActionsElementViewImpl;
import com.prirero.android.cardblock.elements.carousel.CarouselElementViewImpl;
import com.prirero.android.cardblock.elements.divider.DividerElementViewImpl;
import com.prirero.android.cardblock.elements.image.ImageElementViewImpl;
import com.prirero.android.cardblock.elements.mediatext.MediaTextElementViewImpl;
import com.prirero.android.cardblock.elements.tag.TagElementViewImpl;
import com.prirero.android.cardblock.elements.text.TextElementViewImpl;
import com.prirero.android.cardblock.elements.video.VideoElementViewImpl;

/**
 * Base of every card element view. Elements are read by Jackson from the "elements" list of a
 * card block: {"type": "text", "config": {...}}. The "type" picks the element class, and "config"
 * is read into the element's configuration class. Only the annotated members are bound, so the
 * many setters of the element views are never taken for JSON properties.
 *
 * @param <C> configuration type of the element
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        creatorVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        defaultImpl = Void.class
)
@JsonSubTypes({
        @JsonSubTypes.Type(name = CardElementType.Names.TEXT, value = TextElementViewImpl.class),
        @JsonSubTypes.Type(name = CardElementType.Names.IMAGE, value = ImageElementViewImpl.class),
        @JsonSubTypes.Type(name = CardElementType.Names.MEDIATEXT, value = MediaTextElementViewImpl.class),
        @JsonSubTypes.Type(name = CardElementType.Names.DIVIDER, value = DividerElementViewImpl.class),
        @JsonSubTypes.Type(name = CardElementType.Names.TAG, value = TagElementViewImpl.class),
        @JsonSubTypes.Type(name = CardElementType.Names.ACTIONS, value = ActionsElementViewImpl.class),
        @JsonSubTypes.Type(name = CardElementType.Names.CAROUSEL, value = CarouselElementViewImpl.class),
        @JsonSubTypes.Type(name = CardElementType.Names.VIDEO, value = VideoElementViewImpl.class)
})
public abstract class CardElementImpl<C> implements CardElement {

    @JsonProperty("config")
    private C cardElementConfig;

    public CardElementImpl() {
    }

    public C getCardElementConfig() {
        return cardElementConfig;
    }

    public void setCardElementConfig(C cardElementConfig) {
        this.cardElementConfig = cardElementConfig;
    }

    /**
     * The type matching this element's class. Subclasses may return their type directly.
     */
    @Override
    public CardElementType getElementType() {
        return CardElementType.fromElementClass(getClass());
    }

    @Override
    public abstract void setupView();

    @Override
    public abstract View getView();
}
