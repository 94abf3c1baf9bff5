package com.prirero.android.models.block;

import java.util.List;

/**
 * Block info of a "Banner" block, shown by a {@link SliderBlockCreator}.
 */
public class BannerBlockInfo extends TypedBlockInfo<SliderContent, List<String>, SliderBlockData> {

	private static final long serialVersionUID = 415788753L;

	@Override
	protected BlockCreator<SliderContent, List<String>, ?> getBlockCreatorInner() {
		return new SliderBlockCreator();
	}
}
