package com.prirero.android.models.block;

import java.util.List;

/**
 * Block info of a "ListRow" block, shown by a {@link ListRowBlockCreator}.
 */
public class ListRowBlockInfo extends TypedBlockInfo<ListRowBlockContent, List<String>, ActionListBlockData<ListRowBlockContent>> {

	private static final long serialVersionUID = 1186492481L;

	@Override
	protected BlockCreator<ListRowBlockContent, List<String>, ?> getBlockCreatorInner() {
		return new ListRowBlockCreator();
	}
}
