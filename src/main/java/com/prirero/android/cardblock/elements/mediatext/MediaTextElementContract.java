/*
 * Declares the view calls a media-text presenter makes while applying a MediaTextElementConfig,
 * and the shape of the side title's action. The presenter gets its config through the setup method
 * inherited from ElementPresenter and pushes it into a MediaTextView, whose margin setter comes
 * from ElementView. Each part (image, title, side title, side-title action, subtitle) has an
 * enable/disable pair next to its own setters. A MediaTextSideTitleAction pairs an app-script path
 * with JSON params, as read by MediaTextElementSideTitleActionImpl.
 */
package com.prirero.android.cardblock.elements.mediatext;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.cardblock.elements.CardElement;
import com.prirero.android.cardblock.elements.CardElementPosition;
import com.prirero.android.cardblock.elements.CardElementShape;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;

/**
 * Contract between the media-text element's presenter and view: an image, a title/subtitle column
 * and a side title that may run an action.
 */
public interface MediaTextElementContract {

    interface MediaTextView extends CardElement.ElementView {

        void enableImage();

        void disableImage();

        void setImageSrc(@NonNull String src);

        /**
         * Takes the same CardElementPosition type that the text element view uses for alignment.
         */
        void setImagePosition(@NonNull CardElementPosition imagePosition);

        void setImageShape(@NonNull CardElementShape imageShape);

        void setImageWidth(int imageWidth);

        void setImageHeight(int imageHeight);

        /**
         * The corner radius is set apart from the CardElementShape given to setImageShape.
         */
        void setImageCornerRadius(int cornerRadius);

        void enableTitle();

        void disableTitle();

        void setTitle(@NonNull String title);

        void setTitleColor(int titleColor);

        void setTitleFontSize(int titleFontSize);

        void setTitleFontStyle(@NonNull TextElementStyleType titleStyleType);

        void setTitleMaxNumOfLines(int maxNumOfLines);

        void setSideTitle(@NonNull String sideTitle);

        void setSideTitleFontStyle(@NonNull TextElementStyleType sideTextStyleType);

        void enableSideTitle();

        void disableSideTitle();

        void setSideTitleColor(int sideTitleColor);

        void setSideTitleFontSize(int sideTitleFontSize);

        void setSideTitlePosition(@NonNull CardElementPosition sideTitlePosition);

        void enableSideTitleAction();

        void disableSideTitleAction();

        /**
         * The action is handed over on its own, so the enable/disable pair next to it decides
         * separately whether the side title carries an action.
         */
        void setSideTitleAction(@NonNull MediaTextSideTitleAction sideTitleAction);

        void enableSubtitle();

        void disableSubtitle();

        void setSubTitle(@NonNull String subTitle);

        void setSubTitleColor(int subTitleColor);

        void setSubTitleFontSize(int subTitleFontSize);

        void setSubTitleFontStyle(@NonNull TextElementStyleType subTitleFontStyle);

        void setSubTitleMaxNumOfLines(int maxNumOfLines);

    }

    interface MediaTextPresenter extends CardElement.ElementPresenter<MediaTextElementConfig> {
    }

    /**
     * The app script a tap on the side title runs.
     */
    interface MediaTextSideTitleAction {

        String getActionPath();

        /**
         * Params stay a raw Jackson JsonNode tree rather than a typed object, so their layout is
         * left to the script named by the path.
         */
        JsonNode getActionParams();
    }
}
