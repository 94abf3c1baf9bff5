package com.prirero.android.models.block;

/**
 * Block info of the blocks with a {@link MultipleActionBlockData} (content plus named actions).
 *
 * @param <C> the content type
 */
public abstract class AdjustableSizeBlockInfo<C extends BlockContent>
		extends TypedBlockInfo<C, MultipleActionBlockData.Actions, MultipleActionBlockData<C>> {

	private static final long serialVersionUID = 3571146064564001460L;

	/**
	 * Typed as MultipleActionBlockData here too, so that callers holding this class as a raw type
	 * (the feed creators' action listeners) still reach getActions().getLeftActions() etc.
	 */
	@Override
	public MultipleActionBlockData<C> getEmbeddedBlockData() {
		return super.getEmbeddedBlockData();
	}
}
