/*
 * Pairs SelectContent with its creator, building a new SelectBlockCreator on each request.
 */
package com.prirero.android.models.block.common.select.data

import com.prirero.android.models.block.AdjustableSizeBlockInfo
import com.prirero.android.models.block.BlockCreator
import com.prirero.android.models.block.MultipleActionBlockData
import com.prirero.android.models.block.common.select.SelectBlockCreator

/**
 * Block info of a select block, shown by a [SelectBlockCreator].
 */
class SelectBlockInfo : AdjustableSizeBlockInfo<SelectContent>() {

    /**
     * The creator is cast to the Kotlin form of the Java inner type
     * MultipleActionBlockData.Actions; the cast is unchecked, so its generic arguments are not
     * verified at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getBlockCreatorInner(): BlockCreator<SelectContent, MultipleActionBlockData<*>.Actions, *> =
            SelectBlockCreator() as BlockCreator<SelectContent, MultipleActionBlockData<*>.Actions, *>

    companion object {
        private const val serialVersionUID = 2405786323045906117L
    }
}
