/*
 * Shows a single media item as a title plus a play icon that starts the fragment's player when
 * tapped. The icon's image shows the media's state: streaming or initial at setup, and no-network
 * or not-found when the fragment calls the matching display methods. While the progress bar is
 * shown the play icon is hidden, and the two swap back when loading ends.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.fragments.MediaNavFragment;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.MediaNavDoc;

public class MediaFragmentView extends NavFragmentView<MediaNavDoc, MediaNavFragment> {

    protected final MediaViewHolder mediaViewHolder;

    public MediaFragmentView(MediaNavFragment mediaNavFragment, MediaNavDoc navDoc, ViewGroup view) {
        super(mediaNavFragment, navDoc, view);
        mediaViewHolder = new MediaViewHolder(view);
        // Called after the holder is built, since themeViews reads its title view.
        themeViews();
    }

    @Override
    public MediaViewHolder getViewHolder() {
        return mediaViewHolder;
    }

    @Override
    public void setupViews() {
        displayInitialStateIcon();

        // Tapping the play icon hands control to the fragment's startPlayer.
        mediaViewHolder.playIcon.setOnClickListener((view) -> getNavFragment().startPlayer());
        mediaViewHolder.mediaTitle.setText(getNavDoc().getMediaTitle());

    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();

        // The play icon is removed while loading so it does not overlap the progress indicator.
        mediaViewHolder.playIcon.setVisibility(View.GONE);
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();

        // The play icon returns once loading ends.
        mediaViewHolder.playIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void themeViews() {
        super.themeViews();

        JsonNode themeDirectives = getNavThemeDirectives();

        Themer.themeBackgroundView("view", getView(), themeDirectives);
        Themer.themeTextView("title", mediaViewHolder.mediaTitle, themeDirectives);
    }

    @Override
    public void reThemeViews() {
        // Only the base re-theming runs here; this class's themeViews is not called again.
        super.reThemeViews();
    }

    public void displayNoNetworkIcon() {
        mediaViewHolder.playIcon.setImageResource(R.drawable.media_state_no_network);
    }

    public void displayInitialStateIcon() {
        // Media URLs that NetworkHelper reports as node addresses get the streaming icon, and any
        // other URL gets the initial icon.
        if (NetworkHelper.isNodeAddress(getNavDoc().getMediaUrl())) {
            mediaViewHolder.playIcon.setImageResource(R.drawable.media_state_streaming);
        } else {
            mediaViewHolder.playIcon.setImageResource(R.drawable.media_state_initial);
        }
    }

    public void displayFileNotReachableIcon(){
        mediaViewHolder.playIcon.setImageResource(R.drawable.media_state_not_found);
    }

    class MediaViewHolder extends NavFragmentViewHolder {
        private ImageView playIcon;
        private final TextView mediaTitle;

        @Override
        public ViewGroup getView() {
            // Narrows the stored view to ViewGroup; the constructor accepts only a ViewGroup.
            return (ViewGroup)view;
        }

        public MediaViewHolder(ViewGroup view) {
            super(view);
            playIcon = (ImageView) view.findViewById(R.id.icon_play);
            mediaTitle = (TextView) view.findViewById(R.id.media_title);
        }
    }
}
