package com.prirero.android.models.block;

/**
 * Content of a slider or banner block; only the title is used.
 */
public class SliderContent extends BlockContent {

	private static final long serialVersionUID = -4416658370925233262L;
}
