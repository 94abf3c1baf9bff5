/*
 * Binds a banner row: title and times as text, the image loaded from its URL, and the text
 * container shown only when there is a title.
 */
package com.prirero.android.models.agenda;

import android.view.View;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.adapters.recyclerviews.AgendaDayRecyclerAdapter;

/**
 * A banner agenda row: an image with the title and times over it.
 */
public class BannerAgendaRowInfo extends BaseAgendaRowInfo {
    private static final long serialVersionUID = -7343398263961170151L;

    @JsonProperty("image_url")
    protected String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void bindToViewholder(AgendaDayRecyclerAdapter.BaseAgendaRowViewHolder holder, int position) {
        // Other holder kinds are left untouched, since only the banner holder has these views.
        if (!(holder instanceof AgendaDayRecyclerAdapter.BannerAgendaViewHolder)) return;
        AgendaDayRecyclerAdapter.BannerAgendaViewHolder viewHolder = (AgendaDayRecyclerAdapter.BannerAgendaViewHolder) holder;

        viewHolder.title.setText(title);
        viewHolder.start.setText(start);
        viewHolder.end.setText(end);
        if (Strings.isNullOrEmpty(imageUrl)) {
            // Recycled holders keep their last drawable, so clearing it stops a row without an
            // image from showing the previous row's picture.
            viewHolder.imageView.setImageDrawable(null);
        } else {
            ImageLoader.getInstance().displayImage(imageUrl, viewHolder.imageView);
        }
        // A banner without a title shows only its image; the container holding title and times is
        // hidden.
        viewHolder.containerLayout.setVisibility(Strings.isNullOrEmpty(title) ? View.GONE : View.VISIBLE);
    }
}
