package com.prirero.android.cardblock.data;

import com.prirero.android.cardblock.CardBlockCreator;
import com.prirero.android.models.block.AdjustableSizeBlockInfo;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.MultipleActionBlockData;

/**
 * Block info of a card block (block_type "block_card"). Its content lists the card elements.
 */
public class CardBlockInfo extends AdjustableSizeBlockInfo<CardBlockContent> {

    private static final long serialVersionUID = 1693474186287262547L;

    @Override
    protected BlockCreator<CardBlockContent, MultipleActionBlockData.Actions, ?> getBlockCreatorInner() {
        return new CardBlockCreator();
    }
}
