/*
 * Applies a VideoElementConfig to its view in a single setup call. It enables the video with the
 * config's URL, or disables it and logs a warning when the URL is null or empty. It then sends a
 * margin with each missing side set to 0 dp. The view is fixed at construction and must not be
 * null.
 */
package com.prirero.android.cardblock.elements.video;

import androidx.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.prirero.android.cardblock.elements.CardElementMargin;

import timber.log.Timber;

/**
 * Turns a VideoElementConfig into view state: the video is shown only with a non-empty URL.
 */
public class VideoElementPresenterImpl implements VideoElementContract.VideoElementPresenter {

    /**
     * Fallback for each margin side that the config leaves null.
     */
    public static final int CONTAINER_DEFAULT_MARGIN_DP = 0;

    private final VideoElementContract.VideoElementView videoElementView;

    public VideoElementPresenterImpl(@NonNull VideoElementContract.VideoElementView videoElementView) {
        this.videoElementView = Preconditions.checkNotNull(videoElementView, "VideoElementView is NULL!");
    }

    @Override
    public void setup(@NonNull VideoElementConfig config) {
        Preconditions.checkNotNull(config, "Video element config is NULL!");

        String url = config.getUrl();
        // An empty string counts as missing, the same as null, so the view never gets an empty
        // URL.
        if (url != null && !url.isEmpty()) {
            videoElementView.enableVideo();
            videoElementView.setVideoUrl(url);
        } else {
            videoElementView.disableVideo();
            Timber.w("Block-Card: Video url configuration is missing, disable it");
        }

        // Only null sides are filled in, e.g. a margin with just left=8 set reaches the view as 8,
        // 0, 0, 0 (left, top, right, bottom).
        CardElementMargin margin = config.getCardElementMargin();
        if (margin == null) {
            // With no margin in the config, all four sides end up at 0.
            margin = new CardElementMargin();
        }
        if (margin.getLeftMargin() == null) {
            margin.setLeftMargin(CONTAINER_DEFAULT_MARGIN_DP);
        }
        if (margin.getTopMargin() == null) {
            margin.setTopMargin(CONTAINER_DEFAULT_MARGIN_DP);
        }
        if (margin.getRightMargin() == null) {
            margin.setRightMargin(CONTAINER_DEFAULT_MARGIN_DP);
        }
        if (margin.getBottomMargin() == null) {
            margin.setBottomMargin(CONTAINER_DEFAULT_MARGIN_DP);
        }
        // The margin is set whether or not the video was enabled.
        videoElementView.setMargin(margin);
    }
}
