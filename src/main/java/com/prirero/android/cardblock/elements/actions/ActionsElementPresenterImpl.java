/*
 * Pushes an actions-row configuration into its view in a fixed order: the left side, then the
 * right side, then the margin. Each side is enabled and filled only when its list has at least one
 * action, otherwise disabled. The margin gets every null side replaced by the container defaults
 * before it reaches the view.
 */
package com.prirero.android.cardblock.elements.actions;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.cardblock.elements.CardElementMargin;

import java.util.List;

/**
 * Turns an ActionsElementConfig into view state. A side is shown only when it has actions.
 */
public class ActionsElementPresenterImpl implements ActionsElementContract.ActionsElementPresenter {

    /**
     * Defaults in dp: 8 on the left and right, none on the top and bottom.
     */
    public static final int CONTAINER_DEFAULT_LEFT_MARGIN_DP = 8;
    public static final int CONTAINER_DEFAULT_TOP_MARGIN_DP = 0;
    public static final int CONTAINER_DEFAULT_RIGHT_MARGIN_DP = 8;
    public static final int CONTAINER_DEFAULT_BOTTOM_MARGIN_DP = 0;

    private final ActionsElementContract.ActionsElementView actionsElementView;

    public ActionsElementPresenterImpl(@NonNull ActionsElementContract.ActionsElementView actionsElementView) {
        // A null view fails here with a NullPointerException rather than on the first setup.
        this.actionsElementView = Preconditions.checkNotNull(actionsElementView, "ActionsElementView is NULL!");
    }

    @Override
    public void setup(@NonNull ActionsElementConfig config) {
        Preconditions.checkNotNull(config, "Actions element config is NULL!");
        // Both sides are always set, either enabled or disabled, so a reused view never keeps a
        // side from an earlier configuration.
        setupLeftActions(config);
        setupRightActions(config);
        setupMargin(config);
    }

    @VisibleForTesting
    public void setupLeftActions(ActionsElementConfig config) {
        List<ActionElementImpl> actions = config.getLeftActions();
        // Null and empty lists both disable the side; setLeftActions is only called with a
        // non-empty list.
        if (actions != null && !actions.isEmpty()) {
            actionsElementView.enableLeftActions();
            actionsElementView.setLeftActions(actions);
        } else {
            actionsElementView.disableLeftActions();
        }
    }

    @VisibleForTesting
    public void setupRightActions(ActionsElementConfig config) {
        List<ActionElementImpl> actions = config.getRightActions();
        if (actions != null && !actions.isEmpty()) {
            actionsElementView.enableRightActions();
            actionsElementView.setRightActions(actions);
        } else {
            actionsElementView.disableRightActions();
        }
    }

    @VisibleForTesting
    public void setupMargin(ActionsElementConfig config) {
        // Null sides of a configured margin are filled in place, as the other presenters do.
        CardElementMargin margin = config.getCardElementMargin();
        // With no configured margin, a new all-null object is filled with all four defaults. It is
        // not stored back on the configuration.
        if (margin == null) {
            margin = new CardElementMargin();
        }
        // For example, a JSON margin of {"top": 4} ends as left 8, top 4, right 8, bottom 0.
        // Because the configured object is changed, a later setup with the same configuration
        // finds no null sides.
        if (margin.getLeftMargin() == null) {
            margin.setLeftMargin(CONTAINER_DEFAULT_LEFT_MARGIN_DP);
        }
        if (margin.getTopMargin() == null) {
            margin.setTopMargin(CONTAINER_DEFAULT_TOP_MARGIN_DP);
        }
        if (margin.getRightMargin() == null) {
            margin.setRightMargin(CONTAINER_DEFAULT_RIGHT_MARGIN_DP);
        }
        if (margin.getBottomMargin() == null) {
            margin.setBottomMargin(CONTAINER_DEFAULT_BOTTOM_MARGIN_DP);
        }
        actionsElementView.setMargin(margin);
    }
}
