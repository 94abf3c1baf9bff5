package com.prirero.android.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a segmented control used on the editors.
 * It is a linear layout in which {@link SegmentedButton}s are added.
 */
public class SegmentedControl extends LinearLayout {

    /**
     * Insertion order is display order, and it decides which button counts as first and which as
     * last.
     */
    private List<SegmentedButton> mButtons = new ArrayList<>();

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a new button to the layout.
     */
    public SegmentedButton addButton(String name, JsonNode node) {
        SegmentedButton button = new SegmentedButton(getContext(), name);
        button.applyTheme(node);
        mButtons.add(button);
        // The button must be attached here before select() or setTextDescription(), because both
        // reach this control through getParent().
        addView(button);

        return button;
    }

    /**
     * Displays buttons.
     * The first button gets a specific right padding.
     * The last gets a specific left padding.
     * The others get the same padding.
     * The first one is selected by default.
     */
    public void displayButtons() {
        int negativePadding = (int) getResources().getDimension(R.dimen.segmented_control_negative_padding);
        int count = mButtons.size();

        for (int i = 0; i < count; i++) {
            SegmentedButton button = mButtons.get(i);

            // With a single button, only this branch runs, so that button gets just the right
            // padding.
            if (i == 0) {
                // The first one has no left padding
                button.setPadding(0, 0, negativePadding, 0);

                button.select();
            } else if (i == mButtons.size() - 1) {
                // The last one has no right padding
                button.setPadding(negativePadding, 0, 0, 0);
            } else {
                // All middle buttons have same padding
                button.setPadding(negativePadding, 0, negativePadding, 0);
            }
        }
    }

    /**
     * Resets all buttons to their default text.
     */
    public void resetButtonsDefaultText() {
        for (SegmentedButton button : mButtons) {
            button.setDefaultText();
        }
    }

    /**
     * This method unselects all buttons that are not the one specified
     * as a parameter.
     *
     * @param button the button to keep selected
     */
    public void unselectOthers(SegmentedButton button) {

        for (SegmentedButton otherButton : mButtons) {
            // equals is not overridden, so this compares identity.
            if (otherButton.equals(button)) continue;

            otherButton.setSelected(false);
        }
    }

    /**
     * Selects the given button and unselects all other buttons.
     */
    public void selectButton(SegmentedButton button) {

        // If the button is not in mButtons, it is still selected, and every listed button is
        // unselected.
        button.setSelected(true);
        unselectOthers(button);
    }

    /**
     * A segmented control button holding a dedicated container and a dedicated button.
     */
    public static class SegmentedButton extends LinearLayout {

        private final String mTitle;
        private final Button mButton;
        private final LinearLayout mContainer;

        public SegmentedButton(Context context, String title) {
            super(context);

            this.mTitle = title;

            // With a null root, the layout_* attributes on the inflated root are not applied.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.button_toolbar, null);
            mButton = (Button) view.findViewById(R.id.button);
            mContainer = (LinearLayout) view.findViewById(R.id.container);

            mButton.setText(mTitle);
            mButton.setVisibility(View.VISIBLE);

            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forwards inner clicks so that click listeners set on the SegmentedButton
                    // itself fire.
                    SegmentedButton.this.performClick();
                }
            });

            addView(view);
        }

        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            super.setPadding(left, top, right, bottom);

            // Every unit of outer padding is taken off the inner button's padding. Example: inner
            // 20 and outer 8 leave inner 12, so the combined offset stays 20. The subtraction
            // repeats on every call, so two calls with 8 leave the inner padding at 4.
            mButton.setPadding(mButton.getPaddingLeft() - left,
                    mButton.getPaddingTop() - top,
                    mButton.getPaddingRight() - right,
                    mButton.getPaddingBottom() - bottom);
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);

            // The inner Button mirrors the state so that its own drawables reflect the selection.
            mButton.setSelected(selected);
        }

        /**
         * Returns the parent segmented control.
         */
        public SegmentedControl getSegmentedControl() {
            // Throws ClassCastException if the parent is another kind of view, and returns null
            // when the button is detached.
            return (SegmentedControl) getParent();
        }


        public void select() {
            getSegmentedControl().selectButton(this);
        }

        /**
         * Returns the button text to its default text given its name.
         */
        public void setDefaultText() {
            mButton.setText(mTitle);
        }

        /**
         * The text description of the button is appended to its header to highlight a selection. As a consequence,
         * the other buttons must be reset.
         */
        public void setTextDescription(String description) {
            // This resets every button, including this one, before the new text is set, so only
            // one button ever shows a description.
            getSegmentedControl().resetButtonsDefaultText();

            // Example: title "Day" with "Monday" shows "Day: Monday".
            mButton.setText(mTitle + ": " + description);
        }

        /**
         * Apply the given theme onto the segmented button.
         */
        private void applyTheme(JsonNode theme) {
            Themer.themeSegmentedControl("segmented_control", mButton, theme);
        }
    }
}
