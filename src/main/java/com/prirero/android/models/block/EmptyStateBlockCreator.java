/*
 * Fills an empty-state block after the base setup. It loads its image only when an image URL is
 * present, hiding the view if loading fails, and sets the title only when title text is present.
 */
package com.prirero.android.models.block;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirero.android.R;
import com.prirero.android.helpers.ImageHelper;

public class EmptyStateBlockCreator extends
        NewBlockCreator<EmptyStateContent, EmptyStateBlockCreator.EmptyStateBLockViewHolder> {

    @Override
    public EmptyStateBlockCreator setupBlockView() {
        super.setupBlockView();

        // An empty or null URL skips loading entirely, so the image view is left as inflated.
        if (!TextUtils.isEmpty(getBlockContent().getImageUrl())) {
            String imageUri = getBlockContent().getImageUrl();

            getImageLoader().displayImage(
                    imageUri,
                    viewHolder.emptyStateImage,
                    noCacheOptions,
                    ImageHelper.getHideOnFailImageListener());
        }

        // When the title is empty or null, titleView keeps whatever text it already had.
        if (!TextUtils.isEmpty(getBlockContent().getTitleText())) {
            viewHolder.titleView.setText(getBlockContent().getTitleText());
        }

        return this;
    }

    @Override
    public BlockCreator themeBlockView() {
        return this;
    }

    public static class EmptyStateBLockViewHolder extends BlockCreator.BlockViewHolder {

        private final ImageView emptyStateImage;

        public EmptyStateBLockViewHolder(ViewGroup viewGroup) {
            super(viewGroup);
            emptyStateImage = (ImageView) viewGroup.findViewById(R.id.emptyStateImage);
        }

        /**
         * Supplies R.id.emptyStateText as the title id, the id this layout uses for its text.
         */
        @Override
        protected int getBlockTitleId() {
            return R.id.emptyStateText;
        }
    }
}
