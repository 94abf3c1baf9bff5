package com.prirero.android.models.block;

import java.util.List;

/**
 * Block info of a "List" block, shown by a {@link ListBlockCreator}.
 */
public class ListBlockInfo extends TypedBlockInfo<ListContent, List<String>, ListBlockData> {

	private static final long serialVersionUID = 1617306047L;

	@Override
	protected BlockCreator<ListContent, List<String>, ?> getBlockCreatorInner() {
		return new ListBlockCreator();
	}
}
