package com.prirero.android.modules.feed;

import com.prirero.android.models.block.AdjustableSizeBlockInfo;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.MultipleActionBlockData;
import com.prirero.android.modules.feed.data.CommentContent;

/**
 * Block info of a feed comment block. Its creator is a {@link CommentBlockCreator}.
 */
public class CommentBlockInfo extends AdjustableSizeBlockInfo<CommentContent> {

    private static final long serialVersionUID = 6203982236510930473L;

    @Override
    protected BlockCreator<CommentContent, MultipleActionBlockData.Actions, ?> getBlockCreatorInner() {
        return new CommentBlockCreator();
    }
}
