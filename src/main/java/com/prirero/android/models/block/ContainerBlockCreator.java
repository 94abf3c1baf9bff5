package com.prirero.android.models.block;

import android.view.ViewGroup;

import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the blocks that hold other blocks (lists, sliders). The nested blocks get their own
 * creators and views; the container's own actions (a plain list of nav targets) run on a tap of
 * the container.
 *
 * @param <C> BlockContent
 * @param <H> BlockViewHolder
 */
public abstract class ContainerBlockCreator<C extends BlockContent, H extends BlockCreator.BlockViewHolder>
		extends BlockCreator<C, List<String>, H> {

	/**
	 * Builds a creator with a set-up and themed view for each nested block info, in order. The
	 * views are created in parent's context but not added to it. A malformed nested block is
	 * logged and left out.
	 */
	public List<BlockCreator> buildNestedBlockCreators(List<? extends BlockInfo> blockInfos, ViewGroup parent) {
		List<BlockCreator> creators = new ArrayList<>();
		if (blockInfos == null) {
			return creators;
		}
		int viewId = 1;
		for (final BlockInfo blockInfo : blockInfos) {
			if (blockInfo == null) {
				continue;
			}
			try {
				final BlockCreator creator = blockInfo.getNewBlockCreator()
						.createNewBlockView(parent, viewId++)
						.withNavThemeDirectives(navThemeDirectives)
						.registerReloadTriggers();
				creator.loadLazyBlockData(() -> creator.setupBlockView().themeBlockView());
				creators.add(creator);
			} catch (RuntimeException e) {
				PrireRoLog.e(TAG, "Malformed nested block data found for: " + blockInfo.getId(), e);
			}
		}
		return creators;
	}

	/**
	 * The container's actions, if any, all run in order on one tap of its content view.
	 */
	@Override
	protected BlockCreator setupActions() {
		final List<String> actions = getActions();
		if (actions != null && !actions.isEmpty()) {
			viewHolder.blockContentView.setOnClickListener(v -> NavEventsUtils.runActions(actions));
		} else {
			viewHolder.blockContentView.setOnClickListener(null);
			viewHolder.blockContentView.setClickable(false);
		}
		return this;
	}
}
