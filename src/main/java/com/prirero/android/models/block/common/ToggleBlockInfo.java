/*
 * Pairs ToggleContent with its creator, building a new ToggleBlockCreator on each request.
 */
package com.prirero.android.models.block.common;

import com.prirero.android.models.block.AdjustableSizeBlockInfo;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.MultipleActionBlockData;

/**
 * Block info of a "Toggle" block, shown by a {@link ToggleBlockCreator}.
 */
public class ToggleBlockInfo extends AdjustableSizeBlockInfo<ToggleContent> {

    private static final long serialVersionUID = 1629438599L;

    /**
     * The actions type is MultipleActionBlockData.Actions, as for the other adjustable-size block
     * infos.
     */
    @Override
    protected BlockCreator<ToggleContent, MultipleActionBlockData.Actions, ?> getBlockCreatorInner() {
        return new ToggleBlockCreator();
    }
}
