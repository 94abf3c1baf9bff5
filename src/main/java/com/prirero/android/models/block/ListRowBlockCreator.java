/*
 * Binds one row of a list block: it sets the subtitle text, loads the right-hand image, and themes
 * the subtitle, the image and a coloured side tag from the block's directives. themeBlockView
 * reads the subtitle text that setupBlockView wrote, so it has to run after setup to hide an empty
 * subtitle correctly. The image is loaded only when the URI is non-empty and differs from the one
 * the loader already holds for that view.
 */
package com.prirero.android.models.block;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;

public class ListRowBlockCreator extends
        OldBlockCreator<ListRowBlockContent, ListRowBlockCreator.ListRowBlockViewHolder> {

    @Override
    public ListRowBlockCreator setupBlockView() {
        super.setupBlockView();

        viewHolder.subtitleView.setText(optionalRender(getBlockContent().getSubtitleText()));

        ImageLoader imageLoader = getImageLoader();
        // The URI the image loader already holds for this view, or null; it is used to skip
        // loading the same image again.
        String loadingUri = imageLoader.getLoadingUriForView(viewHolder.rightImageView);
        String rightImageUri = optionalRender(getBlockContent().getRightImageUri());

        // For example, if the row is rebound with the same URI, nothing is reloaded; a null or
        // empty URI also loads nothing.
        if (!Strings.isNullOrEmpty(rightImageUri) && !rightImageUri.equals(loadingUri)) {
            imageLoader.displayImage(rightImageUri, viewHolder.rightImageView, noCacheOptions);
        }

        return this;
    }

    @Override
    public ListRowBlockCreator themeBlockView() {
        super.themeBlockView();
        JsonNode directives = getBlockDirectives();

        // The keys "subtitle", "right_image_view" and "side_tag_view" select the directive entries
        // used for each view.
        Themer.themeTextView("subtitle", viewHolder.subtitleView, directives);
        Themer.themeImageView("right_image_view", viewHolder.rightImageView, directives);
        Themer.themeBackgroundView("side_tag_view", viewHolder.colouredSideTagView, directives);

        // Checks the text currently in the view, which setupBlockView set; GONE removes the
        // subtitle's space so the title can take it. Nothing here makes the subtitle visible
        // again.
        if (Strings.isNullOrEmpty(viewHolder.subtitleView.getText().toString())) {
            viewHolder.subtitleView.setVisibility(View.GONE);
        }

        // Centres the title vertically within its own bounds.
        viewHolder.titleView.setGravity(Gravity.CENTER_VERTICAL);

        return this;
    }

    public static class ListRowBlockViewHolder extends BlockViewHolder {

        final TextView subtitleView;
        final ImageView rightImageView;
        final View colouredSideTagView;

        public ListRowBlockViewHolder(ViewGroup vg) {
            super(vg);
            subtitleView = (TextView) vg.findViewById(R.id.block_subtitle);
            rightImageView = (ImageView) vg.findViewById(R.id.block_right_image);
            colouredSideTagView = vg.findViewById(R.id.coloured_side_tag);
        }
    }
}//end of class
