package com.prirero.android.models.block;

import java.util.List;

/**
 * Block info of a "Image" block, shown by a {@link ImageBlockCreator}.
 */
public class ImageBlockInfo extends TypedBlockInfo<ImageContent, List<String>, ActionListBlockData<ImageContent>> {

	private static final long serialVersionUID = 273181377L;

	@Override
	protected BlockCreator<ImageContent, List<String>, ?> getBlockCreatorInner() {
		return new ImageBlockCreator();
	}
}
