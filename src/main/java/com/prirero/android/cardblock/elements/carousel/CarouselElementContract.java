package com.prirero.android.cardblock.elements.carousel;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.cardblock.data.CardBlockInfo;
import com.prirero.android.cardblock.elements.CardElement;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;

import java.util.List;

/**
 * Holds the presenter, view and detail contracts that the carousel element's parts use to talk to
 * each other.
 */
public class CarouselElementContract {

    interface CarouselElementPresenter extends CardElement.ElementPresenter<CarouselElementConfig> {

    }

    interface CarouselElementView extends CardElement.ElementView {

        void setTitle(@NonNull String name);

        void setTitleFontSize(int size);

        void setTitleColor(int color);

        void setTitleFontStyle(@NonNull TextElementStyleType styleType);

        void setChilds(@NonNull List<CardBlockInfo> cardBlockInfos);

        /**
         * The presenter passes 0.5 here when the config gives no weight or a weight that is not
         * positive.
         */
        void setChildWeight(double cardWeight);

        /**
         * The presenter calls this only for a positive configured height. Otherwise it is never
         * called.
         */
        void setChildHeight(int cardHeight);

        void setDetailAction(@NonNull CarouselDetailAction action);

        void setDetailLabel(@NonNull String label);

        void setDetailLabelFontSize(int size);

        void setDetailLabelColor(int color);

        void setDetailLabelFontStyle(@NonNull TextElementStyleType labelStyle);

        void enableTitle();

        void disableTitle();

        void enableDetailAction();

        void disableDetailAction();

        void enablePagerContainer();

        void disablePagerContainer();

        void enableDetail();

        void disableDetail();
    }

    /**
     * The presenter substitutes defaults for a label size below 1 and for a null label color or
     * style. A null or empty label is simply not applied.
     */
    interface CarouselDetail {

        int getLabelSize();

        String getLabel();

        String getLabelColor();

        TextElementStyleType getLabelStyle();

        CarouselDetailAction getDetailAction();
    }

    interface CarouselDetailAction {

        String getActionPath();

        JsonNode getActionParams();
    }
}
