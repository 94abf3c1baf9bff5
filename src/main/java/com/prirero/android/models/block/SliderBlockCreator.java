/*
 * Builds a slider block: a pager showing one nested block per page, a circle indicator and
 * optional automatic paging. setupBlockView reuses or creates the adapter, attaches it to the
 * pager and asks the block's source loader for a list of BlockInfo. The consumer turns that list
 * into nested creators, then sizes the indicator, fills the adapter and starts or stops
 * auto-scrolling from the SliderConfig. themeBlockView styles the background and the indicator
 * from the block directives.
 */
package com.prirero.android.models.block;

import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.adapters.listviews.SliderBlockAdapter;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.ui.views.AutoScroll.AutoScrollViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Collections;
import java.util.List;

public class SliderBlockCreator extends ContainerBlockCreator<SliderContent, SliderBlockCreator.SliderBlockViewHolder> {

	/**
	 * Kept across rebinds so the same adapter instance is reattached to the pager.
	 */
	private SliderBlockAdapter sliderBlockAdapter;

	@Override
	public SliderBlockData getBlockData() {
		return (SliderBlockData) super.getBlockData();
	}

	@Override
	public SliderBlockCreator setupBlockView() {
		super.setupBlockView();

		if (sliderBlockAdapter == null) {
			sliderBlockAdapter = new SliderBlockAdapter();
		} else {
			// A reused adapter is emptied first so no pages from the previous bind remain while
			// the new source loads.
			sliderBlockAdapter.setBlockCreators(Collections.emptyList());
		}

		viewHolder.viewPager.setAdapter(sliderBlockAdapter);
		viewHolder.pageIndicator.setViewPager(viewHolder.viewPager);

		getPageBlocksSourceLoader().loadTypedSource(new TypeReference<List<BlockInfo>>() {}, new TypedSourceConsumer<List<BlockInfo>>() {
			@Override
			public void onTypedSourceLoaded(List<BlockInfo> nestedBlocks) {

				List<BlockCreator> blockCreators = buildNestedBlockCreators(nestedBlocks, viewHolder.viewPager);
				viewHolder.viewPager.setOffscreenPageLimit(blockCreators.size() - 1); //make sure all pages stay loaded
				// An indicator already GONE stays hidden. Otherwise it is hidden for zero or one
				// page and shown for two or more.
				if (viewHolder.pageIndicator.getVisibility() == View.GONE || blockCreators.size() <= 1) {
					viewHolder.pageIndicator.setVisibility(View.GONE);
				} else if (viewHolder.pageIndicator.getVisibility() != View.VISIBLE) {
					viewHolder.pageIndicator.setVisibility(View.VISIBLE);
				}

				//set indicator width
				int indicatorWidth = CouchTyper.toInt(blockCreators.size() * viewHolder.pageIndicator.getRadius() * 3 + viewHolder.pageIndicator.getPaddingRight() + viewHolder.pageIndicator.getPaddingLeft());

				viewHolder.pageIndicator.getLayoutParams().width = indicatorWidth;

				sliderBlockAdapter.setBlockCreators(blockCreators);
				sliderBlockAdapter.notifyDataSetChanged();

				// Auto-scroll runs only when a config exists and yields a non-null interval in
				// milliseconds. A null interval stops scrolling left over from an earlier bind.
				if (getSliderConfig() != null && getSliderConfig().getAutoSlidingMillis() != null) {
					int autoSlideInterval = getSliderConfig().getAutoSlidingMillis();
					viewHolder.viewPager.setInterval(autoSlideInterval);
					viewHolder.viewPager.startAutoScroll();
				} else {
					viewHolder.viewPager.stopAutoScroll();
				}
			}
		});

		return this;
	}


	@Override
	public SliderBlockCreator themeBlockView() {
		JsonNode blockDirectives = getBlockDirectives();

		Themer.themeBackgroundView(viewHolder.blockContentView, blockDirectives);
		Themer.themeCirclePagerIndicator("page_control", viewHolder.pageIndicator, blockDirectives);

		return this;
	}

	public SourceLoader getPageBlocksSourceLoader() {
		return getBlockData().getSourceLoader();
	}

	public SliderConfig getSliderConfig() {
		return getBlockData().getSliderConfig();
	}

	public static class SliderBlockViewHolder extends BlockViewHolder {
		final AutoScrollViewPager viewPager;
		final CirclePageIndicator pageIndicator;

		public SliderBlockViewHolder(ViewGroup parent) {
			super(parent);

			viewPager = (AutoScrollViewPager) parent.findViewById(R.id.block_pager);
			pageIndicator = (CirclePageIndicator) parent.findViewById(R.id.block_page_indicator);
		}
	}
}
