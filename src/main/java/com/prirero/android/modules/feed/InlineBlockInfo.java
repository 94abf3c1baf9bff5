package com.prirero.android.modules.feed;

import com.prirero.android.models.block.AdjustableSizeBlockInfo;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.MultipleActionBlockData;
import com.prirero.android.modules.feed.data.InlineContent;

/**
 * Block info of a feed inline reply (block_type "block_feed_reply"). Its creator is a {@link InlineBlockCreator}.
 */
public class InlineBlockInfo extends AdjustableSizeBlockInfo<InlineContent> {

    private static final long serialVersionUID = -1530912837405569912L;

    @Override
    protected BlockCreator<InlineContent, MultipleActionBlockData.Actions, ?> getBlockCreatorInner() {
        return new InlineBlockCreator();
    }
}
