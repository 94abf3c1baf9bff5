/*
 * Binds an image block: it sets the accessibility description, loads the image URI through the
 * shared image loader, and themes the image view from the block's directives. Loading is skipped
 * when the view is already loading or showing the same URI, so rebinding the same content does not
 * restart the request.
 */
package com.prirero.android.models.block;

import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;

public class ImageBlockCreator extends
        OldBlockCreator<ImageContent, ImageBlockCreator.ImageBlockViewHolder> {

    @Override
    public ImageBlockCreator setupBlockView() {
        super.setupBlockView();

        viewHolder.imageView.setContentDescription(optionalRender(getBlockContent().getContentDescription()));

        ImageLoader imageLoader = getImageLoader();
        // Universal Image Loader reports the URI currently tied to this view, or null if there is
        // none.
        String loadingUri = imageLoader.getLoadingUriForView(viewHolder.imageView);
        String imageUri = optionalRender(getBlockContent().getImageUri());

        // A null or empty URI loads nothing. If the URI equals the one already tied to the view,
        // the call is skipped, so rebinding the same block does not flicker or reload.
        if (!Strings.isNullOrEmpty(imageUri) && !imageUri.equals(loadingUri)) {
            imageLoader.displayImage(imageUri, viewHolder.imageView, noCacheOptions);
        }

        return this;
    }

    @Override
    public ImageBlockCreator themeBlockView() {
        super.themeBlockView();
        JsonNode directives = getBlockDirectives();
        // Styles the image view from the directive entry keyed "image_view", after the base
        // theming has run.
        Themer.themeImageView("image_view", viewHolder.imageView, directives);

        return this;
    }

    public static class ImageBlockViewHolder extends BlockViewHolder {

        final RoundedImageView imageView;

        public ImageBlockViewHolder(ViewGroup vg) {
            super(vg);
            imageView = (RoundedImageView) vg.findViewById(R.id.block_image);
        }
    }
}//end of class
