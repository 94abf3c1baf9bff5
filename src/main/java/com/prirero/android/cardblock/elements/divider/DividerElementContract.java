package com.prirero.android.cardblock.elements.divider;

import com.prirero.android.cardblock.elements.CardElement;

/**
 * Contract between the divider element's presenter and view.
 */
public interface DividerElementContract {

    interface DividerElementView extends CardElement.ElementView {

        /**
         * @param thickness divider height in dp
         */
        void setThickness(int thickness);
    }

    interface DividerPresenter extends CardElement.ElementPresenter<DividerElementConfig> {
    }
}
