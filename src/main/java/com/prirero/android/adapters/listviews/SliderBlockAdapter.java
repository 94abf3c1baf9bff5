package com.prirero.android.adapters.listviews;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.prirero.android.models.block.BlockCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter of a slider block: one page per nested block creator, each page being the
 * creator's block view.
 */
public class SliderBlockAdapter extends PagerAdapter {

    private final List<BlockCreator> blockCreators = new ArrayList<>();

    public void setBlockCreators(List<BlockCreator> blockCreators) {
        this.blockCreators.clear();
        if (blockCreators != null) {
            this.blockCreators.addAll(blockCreators);
        }
    }

    @Override
    public int getCount() {
        return blockCreators.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View blockView = blockCreators.get(position).getBlockView();
        // A view still attached to an earlier pager page is moved here.
        if (blockView.getParent() instanceof ViewGroup) {
            ((ViewGroup) blockView.getParent()).removeView(blockView);
        }
        container.addView(blockView);
        return blockView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt after notifyDataSetChanged, since the creators may have changed.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
