/*
 * Gives the separator block plain BlockContent, as it needs no content fields of its own, and
 * builds a new SeparatorBlockCreator on each request.
 */
package com.prirero.android.models.block.common;

import com.prirero.android.models.block.AdjustableSizeBlockInfo;
import com.prirero.android.models.block.BlockContent;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.MultipleActionBlockData;

/**
 * Block info of a "Separator" block, shown by a {@link SeparatorBlockCreator}.
 */
public class SeparatorBlockInfo extends AdjustableSizeBlockInfo<BlockContent> {

    private static final long serialVersionUID = 840582555L;

    /**
     * The creator is typed on plain BlockContent to match the class's content type.
     */
    @Override
    protected BlockCreator<BlockContent, MultipleActionBlockData.Actions, ?> getBlockCreatorInner() {
        return new SeparatorBlockCreator();
    }
}
