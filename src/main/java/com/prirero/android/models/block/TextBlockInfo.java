package com.prirero.android.models.block;

import java.util.List;

/**
 * Block info of a "Text" block, shown by a {@link TextBlockCreator}.
 */
public class TextBlockInfo extends TypedBlockInfo<TextContent, List<String>, ActionListBlockData<TextContent>> {

	private static final long serialVersionUID = 1636068465L;

	@Override
	protected BlockCreator<TextContent, List<String>, ?> getBlockCreatorInner() {
		return new TextBlockCreator();
	}
}
