package com.prirero.android.cardblock.elements.carousel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.google.common.base.Preconditions;
import com.prirero.android.cardblock.CardBlockCreator;
import com.prirero.android.utils.ScreenUtils;

import java.util.ArrayList;

/**
 * Builds one pager page per CardBlockCreator. Each page is the creator's block view.
 */
public class CarouselElementPagerAdapter extends PagerAdapter {

    private ArrayList<CardBlockCreator> cardBlockCreators = new ArrayList<>();
    private double cardWeight;
    private int cardHeight;

    public CarouselElementPagerAdapter(ArrayList<CardBlockCreator> cardBlockCreatorList) {
        // The list is copied, so later changes to the caller's list do not change getCount.
        Preconditions.checkNotNull(cardBlockCreatorList, "CardBlockCreators list is NULL!");
        cardBlockCreators.clear();
        cardBlockCreators.addAll(cardBlockCreatorList);
    }

    public void setCardWeight(double w) {
        cardWeight = w;
    }

    public void setCardHeight(int cardHeight) {
        this.cardHeight = cardHeight;
    }

    @Override
    public int getCount() {
        return cardBlockCreators.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CardBlockCreator cbc = cardBlockCreators.get(position);
        cbc.setupBlockView();
        ViewGroup blockView = cbc.getBlockView();
        cbc.themeBlockView();
        container.addView(blockView);
        // A height of 0 means no height was set, so the pager wraps its content. Any other value
        // is taken as dp and converted to pixels. The container's own layout params are replaced
        // each time a page is instantiated.
        if (cardHeight != 0) {
            container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ScreenUtils.pxFromDp(container.getContext(), cardHeight)));
        } else {
            container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        return blockView;
    }

    @Override
    public float getPageWidth(int position) {
        // This is the fraction of the pager width each page takes. For example, 0.5 puts two cards
        // side by side.
        return (float) cardWeight;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return (view == object);
    }
}
