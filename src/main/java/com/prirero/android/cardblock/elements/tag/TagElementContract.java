/*
 * Declares the calls a tag list presenter makes on its view while applying a TagElementConfig, and
 * what one tag exposes. setList takes TagElementImpl, the same type that the config's "tags" list
 * holds. A tag carries a label, colours as strings, an ActionElementImpl and a selected flag that
 * can be changed after reading.
 */
package com.prirero.android.cardblock.elements.tag;

import androidx.annotation.NonNull;

import com.prirero.android.cardblock.elements.CardElement;
import com.prirero.android.cardblock.elements.actions.ActionElementImpl;

import java.util.List;

/**
 * Contract between the tag list element's presenter and view, and the shape of one tag.
 */
public interface TagElementContract {

    interface TagElement {

        String getLabel();

        boolean isSelected();

        void selected(boolean selected);

        /**
         * Colours arrive as strings, unlike the int colours that the other element views take.
         */
        String getBackgroundColor();

        String getTextSelectedColor();

        String getTextDefaultColor();

        ActionElementImpl getAction();
    }

    interface TagElementView extends CardElement.ElementView {

        void enableTitle();

        void disableTitle();

        void setTitle(@NonNull String title);

        void enableList();

        void disableList();

        void setList(@NonNull List<TagElementImpl> tagElements);

        void enableSelectable();

        void disableSelectable();
    }

    interface TagElementPresenter extends CardElement.ElementPresenter<TagElementConfig> {
    }
}
