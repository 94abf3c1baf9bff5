/*
 * Pairs ListHeaderContent with its creator, building a new ListHeaderBlockCreator on each request.
 */
package com.prirero.android.models.block.common;

import com.prirero.android.models.block.AdjustableSizeBlockInfo;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.MultipleActionBlockData;

/**
 * Block info of a "ListHeader" block, shown by a {@link ListHeaderBlockCreator}.
 */
public class ListHeaderBlockInfo extends AdjustableSizeBlockInfo<ListHeaderContent> {

    private static final long serialVersionUID = 231156943L;

    /**
     * The actions type is MultipleActionBlockData.Actions, as for the other adjustable-size block
     * infos.
     */
    @Override
    protected BlockCreator<ListHeaderContent, MultipleActionBlockData.Actions, ?> getBlockCreatorInner() {
        return new ListHeaderBlockCreator();
    }
}
