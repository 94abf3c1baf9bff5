/*
 * Ties meeting content to its block: the adjustable-size block info supplies a MeetingBlockCreator
 * to render it.
 */
package com.prirero.android.meeting

import com.prirero.android.meeting.data.MeetingContent
import com.prirero.android.models.block.AdjustableSizeBlockInfo
import com.prirero.android.models.block.BlockContent
import com.prirero.android.models.block.BlockCreator
import com.prirero.android.models.block.MultipleActionBlockData

import java.io.Serializable

class MeetingBlockInfo : AdjustableSizeBlockInfo<MeetingContent>(), Serializable {

    /**
     * An unchecked cast widens the creator to the base interface's action-typed generic signature.
     */
    override fun getBlockCreatorInner(): BlockCreator<MeetingContent, MultipleActionBlockData<BlockContent>.Actions, *> =
            MeetingBlockCreator() as BlockCreator<MeetingContent, MultipleActionBlockData<BlockContent>.Actions, *>
}
