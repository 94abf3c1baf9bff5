package com.prirero.android.modules.feed;

import com.prirero.android.models.block.AdjustableSizeBlockInfo;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.MultipleActionBlockData;
import com.prirero.android.modules.feed.data.TopicContent;

/**
 * Block info of a feed topic block. Its creator is a {@link TopicBlockCreator}.
 */
public class TopicBlockInfo extends AdjustableSizeBlockInfo<TopicContent> {

    private static final long serialVersionUID = -3847502046721943116L;

    @Override
    protected BlockCreator<TopicContent, MultipleActionBlockData.Actions, ?> getBlockCreatorInner() {
        return new TopicBlockCreator();
    }
}
