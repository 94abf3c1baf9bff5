/*
 * Pairs AttachmentContent with its creator, building a new AttachmentBlockCreator on each request.
 */
package com.prirero.android.models.block.common;

import com.prirero.android.models.block.AdjustableSizeBlockInfo;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.MultipleActionBlockData;

/**
 * Block info of a "Attachment" block, shown by a {@link AttachmentBlockCreator}.
 */
public class AttachmentBlockInfo extends AdjustableSizeBlockInfo<AttachmentContent> {

    private static final long serialVersionUID = 1267683170L;

    /**
     * A fresh creator per call, so the photo URI a creator holds is not shared through this
     * method.
     */
    @Override
    protected BlockCreator<AttachmentContent, MultipleActionBlockData.Actions, ?> getBlockCreatorInner() {
        return new AttachmentBlockCreator();
    }
}
