package com.prirero.android.cardblock.elements.actions;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.cardblock.elements.CardElement;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;

import java.util.List;

/**
 * Contract between the actions-row element's presenter and view, and the shape of one action.
 */
public interface ActionsElementContract {

    interface ActionsElementView extends CardElement.ElementView {

        void setLeftActions(@NonNull List<ActionElementImpl> actions);

        void setRightActions(@NonNull List<ActionElementImpl> actions);

        void enableLeftActions();

        void disableLeftActions();

        void enableRightActions();

        void disableRightActions();
    }

    interface ActionsElementPresenter extends CardElement.ElementPresenter<ActionsElementConfig> {
    }

    /**
     * How an action is drawn: a text label, an icon, or an icon followed by a label.
     */
    enum ActionType {
        LABEL("label"),
        ICON("icon"),
        ICON_WITH_LABEL("icon_with_label"),
        UNKNOWN("");

        private final String type;

        ActionType(String type) {
            this.type = type;
        }

        /**
         * Case-insensitive match; anything else, including null, gives UNKNOWN.
         */
        public static ActionType fromString(String value) {
            if (value != null) {
                for (ActionType t : values()) {
                    if (t != UNKNOWN && t.type.equalsIgnoreCase(value.trim())) {
                        return t;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * One action of an actions row, or the action of a tag. A tap runs the app script at
     * {@link #getActionPath()} with {@link #getActionParams()}.
     */
    interface ActionElement {

        ActionType getActionType();

        String getActionLabelText();

        /**
         * @return label size in sp
         */
        int getActionLabelFontSize();

        int getActionLabelColor();

        TextElementStyleType getActionLabelFontStyle();

        String getActionIconUrl();

        String getActionPath();

        JsonNode getActionParams();
    }
}
