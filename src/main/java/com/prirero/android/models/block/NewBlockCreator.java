package com.prirero.android.models.block;

import androidx.core.view.ViewCompat;

import com.prirero.android.models.AppScriptButtonClickListener;
import com.prirero.android.models.AppScriptInfo;

/**
 * Base of the blocks whose actions are a {@link MultipleActionBlockData.Actions} object (rather
 * than the plain action list of the old blocks). A tap on the block runs its "block" action.
 *
 * @param <C> BlockContent
 * @param <H> BlockViewHolder
 */
public abstract class NewBlockCreator<C extends BlockContent, H extends BlockCreator.BlockViewHolder>
        extends BlockCreator<C, MultipleActionBlockData.Actions, H> {

    /**
     * Same block info as the base, typed with this creator's content and actions, so that
     * getEmbeddedBlockData().getActions() is an {@link MultipleActionBlockData.Actions}.
     */
    @SuppressWarnings("unchecked")
    @Override
    public BlockInfo<C, MultipleActionBlockData.Actions> getBlockInfo() {
        return (BlockInfo<C, MultipleActionBlockData.Actions>) super.getBlockInfo();
    }

    /**
     * The "block" action, when there is one, runs on a tap of the whole block view. Without one the
     * block view takes no clicks.
     */
    @Override
    protected BlockCreator setupActions() {
        MultipleActionBlockData.Actions actions = getActions();
        AppScriptInfo blockAction = actions != null ? actions.getBlockAction() : null;

        if (blockAction != null) {
            viewHolder.blockContentView.setOnClickListener(new AppScriptButtonClickListener(blockAction));
            ViewCompat.setAccessibilityDelegate(viewHolder.blockContentView, accessibilityClickDelegate);
        } else {
            viewHolder.blockContentView.setOnClickListener(null);
            viewHolder.blockContentView.setClickable(false);
            removeBlockClickFeedback();
        }

        return this;
    }
}
