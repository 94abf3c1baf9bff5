/*
 * Turns a TagElementConfig into calls on the view: title on or off with its text, selectable on or
 * off, tag list on or off with its items, and a margin with every side filled in. The view only
 * stores what it is given here and reads it later when it builds its layout, so setup must run
 * before the view is built. The four steps in setup touch separate view state and do not depend on
 * each other's order.
 */
package com.prirero.android.cardblock.elements.tag;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.cardblock.elements.CardElementMargin;

import java.util.List;

public class TagElementPresenterImpl implements TagElementContract.TagElementPresenter {

    public static final int CONTAINER_DEFAULT_LEFT_MARGIN_DP = 0;
    public static final int CONTAINER_DEFAULT_TOP_MARGIN_DP = 8;
    public static final int CONTAINER_DEFAULT_RIGHT_MARGIN_DP = 0;
    public static final int CONTAINER_DEFAULT_BOTTOM_MARGIN_DP = 8;
    private TagElementContract.TagElementView tagElementView;

    public TagElementPresenterImpl(@NonNull TagElementContract.TagElementView tagElementView) {
        // checkNotNull returns its argument, so a null view fails here with a NullPointerException
        // instead of at first use.
        this.tagElementView = Preconditions.checkNotNull(tagElementView, "TagElementView is NULL!");
    }

    @Override
    public void setup(@NonNull TagElementConfig tagElementConfig) {
        // A null config fails fast here, before any view flag is set.
        Preconditions.checkNotNull(tagElementConfig, "TagElement config is NULL!");
        setupTitle(tagElementConfig);
        setupSelectable(tagElementConfig);
        setupTagElements(tagElementConfig);
        setupMargin(tagElementConfig);
    }

    @VisibleForTesting
    public void setupTitle(TagElementConfig tagElementConfig) {
        String title = tagElementConfig.getTitle();

        // A null or empty title disables the title rather than showing an empty label.
        if (title != null && !title.isEmpty()) {
            tagElementView.enableTitle();
            tagElementView.setTitle(title);
        } else {
            tagElementView.disableTitle();
        }
    }

    @VisibleForTesting
    public void setupSelectable(TagElementConfig tagElementConfig) {
        boolean selectable = tagElementConfig.isSelectable();

        if (selectable)
            tagElementView.enableSelectable();
        else
            tagElementView.disableSelectable();
    }

    @VisibleForTesting
    public void setupTagElements(TagElementConfig tagElementConfig) {
        List<TagElementImpl> tagElements = tagElementConfig.getTagElements();

        // A null or empty list disables the list, and the view then leaves its scroll area empty.
        if (tagElements != null && !tagElements.isEmpty()) {
            tagElementView.enableList();
            tagElementView.setList(tagElements);
        } else {
            tagElementView.disableList();
        }
    }

    /**
     * Mutates the config's own margin object: only sides that are null get defaults. For example
     * left=4 with the others null ends as 4, 8, 0, 8 dp.
     */
    @VisibleForTesting
    public void setupMargin(TagElementConfig tagElementConfig) {
        CardElementMargin cardElementMargin = tagElementConfig.getCardElementMargin();
        if (cardElementMargin != null) {
            if (cardElementMargin.getLeftMargin() == null) {
                cardElementMargin.setLeftMargin(CONTAINER_DEFAULT_LEFT_MARGIN_DP);
            }
            if (cardElementMargin.getTopMargin() == null) {
                cardElementMargin.setTopMargin(CONTAINER_DEFAULT_TOP_MARGIN_DP);
            }

            if (cardElementMargin.getRightMargin() == null) {
                cardElementMargin.setRightMargin(CONTAINER_DEFAULT_RIGHT_MARGIN_DP);
            }

            if (cardElementMargin.getBottomMargin() == null) {
                cardElementMargin.setBottomMargin(CONTAINER_DEFAULT_BOTTOM_MARGIN_DP);
            }
        } else {
            // No margin in the config gives a fresh one with all four defaults: 0, 8, 0, 8 dp.
            cardElementMargin = new CardElementMargin();
            cardElementMargin.setLeftMargin(CONTAINER_DEFAULT_LEFT_MARGIN_DP);
            cardElementMargin.setTopMargin(CONTAINER_DEFAULT_TOP_MARGIN_DP);
            cardElementMargin.setRightMargin(CONTAINER_DEFAULT_RIGHT_MARGIN_DP);
            cardElementMargin.setBottomMargin(CONTAINER_DEFAULT_BOTTOM_MARGIN_DP);
        }

        tagElementView.setMargin(cardElementMargin);
    }
}
