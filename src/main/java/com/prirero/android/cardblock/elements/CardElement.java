package com.prirero.android.cardblock.elements;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * One element of a card block (text, image, media-text, divider, tags, actions, carousel, video).
 * An element keeps its own configuration, pushes it to its view through its presenter in
 * {@link #setupView()} and builds its widgets in {@link #getView()}.
 */
public interface CardElement {

    CardElementType getElementType();

    /**
     * Hands the element configuration to the presenter, which fills the view's state.
     */
    void setupView();

    /**
     * Builds (on the first call) and returns the widget tree of this element.
     */
    View getView();

    /**
     * Presenter side of an element: turns a configuration into view state.
     *
     * @param <C> configuration type of the element
     */
    interface ElementPresenter<C> {

        void setup(@NonNull C config);
    }

    /**
     * View side of an element: the state every element view accepts.
     */
    interface ElementView {

        void setBackgroundColor(int color);

        void setMargin(@NonNull CardElementMargin margin);
    }
}
