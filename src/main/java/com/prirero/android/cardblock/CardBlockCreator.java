package com.prirero.android.cardblock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prirero.android.R;
import com.prirero.android.cardblock.data.CardBlockContent;
import com.prirero.android.cardblock.elements.CardElement;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.NewBlockCreator;

import java.util.List;

import timber.log.Timber;

/**
 * Creator of a card block (block_card): the card's elements, built in order into the card layout.
 */
public class CardBlockCreator extends NewBlockCreator<CardBlockContent, CardBlockCreator.CardBlockViewHolder> {

    /**
     * Each element is set up from its configuration and its view is added to the card layout, in
     * the order of the content's element list. An element that fails to build is left out and
     * logged, so one bad element does not hide the whole card.
     */
    @Override
    public CardBlockCreator setupBlockView() {
        super.setupBlockView();

        ViewGroup cardLayout = viewHolder.getBlockCardLayout();
        cardLayout.removeAllViews();

        List<? extends CardElement> elements = getBlockContent() != null ? getBlockContent().getElements() : null;
        if (elements == null) {
            return this;
        }

        for (CardElement element : elements) {
            // Unknown element types are read as null.
            if (element == null) {
                continue;
            }
            try {
                element.setupView();
                View elementView = element.getView();
                if (elementView != null) {
                    cardLayout.addView(elementView);
                }
            } catch (RuntimeException e) {
                Timber.w(e, "Block-Card: element %s could not be built", element.getElementType());
            }
        }

        return this;
    }

    /**
     * The card layout has no title view, so only the block's background is themed then.
     */
    @Override
    public CardBlockCreator themeBlockView() {
        if (viewHolder.titleView != null) {
            super.themeBlockView();
        } else {
            Themer.themeBackgroundView(viewHolder.blockContentView, getBlockDirectives());
        }
        return this;
    }

    /**
     * Holds the vertical layout the card's element views go into.
     */
    public static class CardBlockViewHolder extends BlockCreator.BlockViewHolder {

        private final ViewGroup blockCardLayout;

        public CardBlockViewHolder(ViewGroup blockContentView) {
            super(blockContentView);
            ViewGroup cardLayout = blockContentView.findViewById(R.id.llBlockCard);
            // A layout without the inner container gets its elements added to the root itself.
            blockCardLayout = cardLayout != null ? cardLayout : blockContentView;
            if (blockCardLayout instanceof LinearLayout) {
                ((LinearLayout) blockCardLayout).setOrientation(LinearLayout.VERTICAL);
            }
        }

        public ViewGroup getBlockCardLayout() {
            return blockCardLayout;
        }

        @Override
        public void onViewRecycled() {
            blockCardLayout.removeAllViews();
        }
    }
}
