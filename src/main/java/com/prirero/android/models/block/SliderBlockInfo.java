package com.prirero.android.models.block;

import java.util.List;

/**
 * Block info of a "Slider" block, shown by a {@link SliderBlockCreator}.
 */
public class SliderBlockInfo extends TypedBlockInfo<SliderContent, List<String>, SliderBlockData> {

	private static final long serialVersionUID = 1403132547L;

	@Override
	protected BlockCreator<SliderContent, List<String>, ?> getBlockCreatorInner() {
		return new SliderBlockCreator();
	}
}
