package com.prirero.android.models.block;

/**
 * Block info of an empty-state block, shown by an {@link EmptyStateBlockCreator}.
 */
public class EmptyStateBlockInfo extends AdjustableSizeBlockInfo<EmptyStateContent> {

	private static final long serialVersionUID = 6693406398302541853L;

	@Override
	protected BlockCreator<EmptyStateContent, MultipleActionBlockData.Actions, ?> getBlockCreatorInner() {
		return new EmptyStateBlockCreator();
	}
}
