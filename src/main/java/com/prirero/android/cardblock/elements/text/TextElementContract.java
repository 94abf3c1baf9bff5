/*
 * Declares the calls a text presenter makes on its view while applying a TextElementConfig through
 * the inherited setup. The view takes typed values where the config holds strings: a
 * CardElementPosition for alignment, an int colour and a TextElementStyleType.
 */
package com.prirero.android.cardblock.elements.text;

import androidx.annotation.NonNull;

import com.prirero.android.cardblock.elements.CardElement;
import com.prirero.android.cardblock.elements.CardElementPosition;

/**
 * Contract between the text element's presenter and view.
 */
public interface TextElementContract {

    interface TextElementView extends CardElement.ElementView {

        void enableText();

        void disableText();

        void setText(@NonNull String text);

        void setAlignment(@NonNull CardElementPosition alignment);

        void setSize(int textSizeSp);

        void setColor(int color);

        void setStyle(@NonNull TextElementStyleType style);

        void setMaxNumOfLines(int maxNumOfLines);
    }

    interface TextElementPresenter extends CardElement.ElementPresenter<TextElementConfig> {
    }
}
