/*
 * Block creator for blocks whose actions are a plain list of strings: tapping the content view
 * passes that list to NavEventsUtils.runActions.
 */
package com.prirero.android.models.block;

import com.prirero.android.helpers.NavEventsUtils;

import java.util.List;

/**
 * Old blocks behavior
 *
 * @param <C> BlockContent
 * @param <H> BlockViewHolder
 */
abstract class OldBlockCreator<C extends BlockContent, H extends BlockCreator.BlockViewHolder> extends BlockCreator<C, List<String>, H> {

	@Override
	protected BlockCreator<C, List<String>, H> setupActions() {
		viewHolder.blockContentView.setOnClickListener(v -> NavEventsUtils.runActions(getActions()));
		return this;
	}

}
