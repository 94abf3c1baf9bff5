/*
 * Builds a video card element: a vertical LinearLayout holding a VideoView with playback controls.
 * setupView passes the config to VideoElementPresenterImpl, which can switch the element on or off
 * and set the URL through the setters below. The first getView creates the container and, if video
 * is enabled, adds a player for the stored URL. Later calls return the same container after
 * detaching it from its parent. A separate thumbnail path uses MediaMetadataRetriever to pull one
 * frame from the video into an ImageView.
 */
package com.prirero.android.cardblock.elements.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.cardblock.elements.CardElementImpl;
import com.prirero.android.cardblock.elements.CardElementMargin;

import java.io.IOException;
import java.util.HashMap;

public class VideoElementViewImpl extends CardElementImpl<VideoElementConfig> implements VideoElementContract.VideoElementView {

    private PrireRoApplication prireRoApplication;
    private VideoElementContract.VideoElementPresenter videoElementPresenter;
    private LinearLayout mainContainer;
    /**
     * Starts false, so the container stays empty unless the presenter enables video.
     */
    private boolean isVideoEnabled;
    private String videoUrl;

    public VideoElementViewImpl() {
        prireRoApplication = PrireRoApplication.getInstance();
        videoElementPresenter = new VideoElementPresenterImpl(this);
    }

    @Override
    public void setupView() {
        videoElementPresenter.setup(getCardElementConfig());
    }

    @Override
    public View getView() {

        // The player is created once; later calls only detach the existing container so it can be
        // added to a new parent.
        if (null != mainContainer) {
            removeViewFromParentEventually();
        } else {
            initContainer();
            // Reads isVideoEnabled and videoUrl, so setupView must have run before the first
            // getView.
            addVideoPlayerEventually();
        }

        return mainContainer;
    }

    private void removeViewFromParentEventually() {
        if (mainContainer.getParent() != null) {
            ((ViewGroup) mainContainer.getParent()).removeView(mainContainer);
        }
    }

    @VisibleForTesting
    public void initContainer() {
        mainContainer = new LinearLayout(prireRoApplication);
        mainContainer.setId(R.id.cb_video_container);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainContainer.setLayoutParams(containerLayoutParams);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
    }

    private void addVideoPlayerEventually() {
        if (isVideoEnabled) {
            VideoView videoView = new VideoView(prireRoApplication);
            // The player spans the full width and has a fixed height of 400 pixels.
            videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
            MediaController mediaController = new MediaController(prireRoApplication);
            // The controller's bar is positioned relative to the video view and controls only this
            // player.
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.parse(videoUrl));
            // Playback never starts on its own; tapping the view starts it.
            videoView.setOnClickListener(v -> videoView.start());
            mainContainer.addView(videoView);
        }
    }

    private void addThumbnailVideoEventually() throws IOException {
        if (isVideoEnabled) {
            ImageView imageThumbnailVideo = new ImageView(prireRoApplication);
            imageThumbnailVideo.setId(R.id.cb_image_video_thumbnail);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            imageThumbnailVideo.setLayoutParams(layoutParams);

            // Frame extraction runs on the calling thread before the ImageView is added; only the
            // bitmap assignment is deferred.
            retriveVideoFrameFromVideo(imageThumbnailVideo, videoUrl);

            mainContainer.addView(imageThumbnailVideo);
        }
    }

    private Bitmap getVideoThumbnail() {
        return ThumbnailUtils.createVideoThumbnail(videoUrl, 1);
    }

    //Get Video Thumbnail
    public void retriveVideoFrameFromVideo(ImageView imageView, String videoPath) throws
            IOException {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;

        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // Picks the setDataSource overload that takes a headers map, passed here empty.
            if (Build.VERSION.SDK_INT >= 14)
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String,
                        String>());
            else mediaMetadataRetriever.setDataSource(videoPath);
            // With no time argument, the retriever picks the frame it returns by itself.
            bitmap = mediaMetadataRetriever.getFrameAtTime();

            Bitmap finalBitmap = bitmap;
            // Copying into a final local lets the lambda capture it. Posting defers setImageBitmap
            // to the view's message queue, so the bitmap is set on the UI thread.
            imageView.post(() -> imageView.setImageBitmap(finalBitmap));
        } catch (Exception e) {
            // Any failure while opening the source or reading the frame is printed and swallowed,
            // so nothing is posted and the ImageView stays without a bitmap.
            e.printStackTrace();

        } finally {
            // Runs on success and on failure alike, freeing the retriever's native resources.
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }

    }

    @Override
    public void enableVideo() {
        isVideoEnabled = true;
    }

    @Override
    public void disableVideo() {
        isVideoEnabled = false;
    }

    @Override
    public void setVideoUrl(@NonNull String videoUrl) {
        // A null URL throws NullPointerException with this message instead of being stored.
        this.videoUrl = Preconditions.checkNotNull(videoUrl, "Video Url is NULL!");
    }

    @Override
    public void setBackgroundColor(int color) {
    }

    @Override
    public void setMargin(@NonNull CardElementMargin cardElementMargin) {
    }
}
