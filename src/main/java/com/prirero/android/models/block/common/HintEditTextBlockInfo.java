/*
 * Pairs HintEditTextContent with its creator, building a new HintEditTextBlockCreator on each
 * request.
 */
package com.prirero.android.models.block.common;

import com.prirero.android.models.block.AdjustableSizeBlockInfo;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.MultipleActionBlockData;

/**
 * Block info of a "HintEditText" block, shown by a {@link HintEditTextBlockCreator}.
 */
public class HintEditTextBlockInfo extends AdjustableSizeBlockInfo<HintEditTextContent> {

    private static final long serialVersionUID = 1519203129L;

    /**
     * The actions type is MultipleActionBlockData.Actions, as for the other adjustable-size block
     * infos.
     */
    @Override
    protected BlockCreator<HintEditTextContent, MultipleActionBlockData.Actions, ?> getBlockCreatorInner() {
        return new HintEditTextBlockCreator();
    }
}
