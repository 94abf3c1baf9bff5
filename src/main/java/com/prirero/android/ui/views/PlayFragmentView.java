/*
 * Wraps a VideoView with a loading spinner and an optional MediaController. playUrl picks how to
 * set the source: server-hosted files get auth headers through a reflective call to
 * setVideoURI(Uri, Map), while local and other sources use the plain overload. The spinner stays
 * up until the prepared callback, which also sets videoLoaded for isManuallyPaused.
 * addVideoViewControllers creates and attaches the controller, removeControllerFromView detaches
 * it, and a back press stops playback that is still running.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.MediaNavFragment;
import com.prirero.android.fragments.MediaPlayerFragment;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.utils.PrireRoLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class PlayFragmentView {

    private static final String TAG = MediaNavFragment.class.getSimpleName();

    protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();

    private final PlayerViewHolder viewHolder;
    /**
     * Set to true in the prepared callback and never reset in this class, so it stays true once
     * any video has prepared.
     */
    private boolean videoLoaded = false;

    private MediaPlayerFragment mediaPlayerFragment;

    public class PlayerViewHolder extends CoreFragmentView.FragmentViewHolder {
        private final VideoView videoView;
        private MediaController mediaController;
        protected final View loadingSpinner;

        public PlayerViewHolder(ViewGroup v) {
            super(v);
            videoView = (VideoView) v.findViewById(R.id.videoView);
            loadingSpinner = v.findViewById(R.id.loading_progressBar);
        }

        public void initMediaController(MediaController mediaController) {
            // Writes through the outer view's holder, which is this same holder, then anchors the
            // controller to the video and attaches it so it can be shown on prepare and
            // completion.
            PlayFragmentView.this.viewHolder.mediaController = mediaController;
            PlayFragmentView.this.viewHolder.mediaController.setAnchorView(PlayFragmentView.this.viewHolder.videoView);
            PlayFragmentView.this.viewHolder.videoView.setMediaController(PlayFragmentView.this.viewHolder.mediaController);
        }

    }

    public PlayFragmentView(MediaPlayerFragment mediaPlayerFragment, ViewGroup view) {
        super();
        this.mediaPlayerFragment = mediaPlayerFragment;
        viewHolder = new PlayerViewHolder(view);
    }

    public View getView(){
        return viewHolder.getView();
    }

    public void showSpinner() {
        viewHolder.loadingSpinner.setVisibility(View.VISIBLE);
    }

    public void hideSpinner() {
        viewHolder.loadingSpinner.setVisibility(View.GONE);
    }

    public void reStartPlaying() {
        viewHolder.videoView.start();
    }

    public void pausePlaying() {
        viewHolder.videoView.pause();
    }

    public boolean isManuallyPaused() {
        // Before the first prepare this returns false even though nothing is playing, so loading
        // is not mistaken for a user pause.
        return videoLoaded && !viewHolder.videoView.isPlaying();
    }

    public void playUrl(final Uri url, MediaPlayerFragment.FileLocation fileLocation) {
        switch (fileLocation) {
            case NODE:
                Map<String, String> headers = NetworkHelper.getServerAuthHeaders(mApp.getActiveEvent());
                setVideoUri(viewHolder.videoView, url, headers);
                break;
            case LOCAL:
            case ANOTHER:
                viewHolder.videoView.setVideoURI(url);
                break;
        }
        // Shown after the source is set and hidden only by the prepared listener.
        showSpinner();

        viewHolder.videoView.setOnPreparedListener(mp -> {
            videoLoaded = true;
            hideSpinner();
            if (viewHolder.mediaController != null) {
                viewHolder.mediaController.show();
            }
        });

        // Returning false marks the error as unhandled, so VideoView's own default error handling
        // still runs after the log line.
        viewHolder.videoView.setOnErrorListener((mp, what, extra) -> {
            PrireRoLog.e(TAG, "Unable to play video: what: " + what + ", extra: " + extra + ", url: " + url);
            return false;
        });

        viewHolder.videoView.setOnCompletionListener(mp -> {
            if (viewHolder.mediaController != null) {
                viewHolder.mediaController.show();
            }
        });

        // VideoView records the start request and begins once the source is prepared.
        viewHolder.videoView.start();
    }

    public void addVideoViewControllers() {
        // Uses the owning fragment's activity as the controller's context.
        addVideoViewControllers(mediaPlayerFragment.getActivity());
    }

    public void addVideoViewControllers(Context context) {
        viewHolder.initMediaController(new MediaController(context));
    }

    public void removeControllerFromView() {
        // The null check covers a controller that was never created, because
        // addVideoViewControllers may not have been called.
        viewHolder.videoView.setMediaController(null);
        if (viewHolder.mediaController != null) {
            viewHolder.mediaController.setAnchorView(null);
        }
    }

    private void setVideoUri(VideoView view, Uri uri, Map headers) {
        Method setVideoURIMethod;
        try {
            // If the two-argument overload is not found, no source is set, and the spinner shown
            // by playUrl stays visible because prepare never fires.
            setVideoURIMethod = view.getClass().getMethod("setVideoURI", Uri.class, Map.class);
        } catch (NoSuchMethodException nsme) {
            PrireRoLog.e(TAG, "Unable to get method for setting header for video player", nsme);
            return;
        }
        try {
            setVideoURIMethod.invoke(view, uri, headers);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            PrireRoLog.e(TAG, "Unable to start video playing. url: " + uri, e);
        }
    }

    public void setCurrentPosition(int positionMs) {
        // Takes milliseconds, matching what getCurrentPosition returns.
        viewHolder.videoView.seekTo(positionMs);
    }

    public int getCurrentPosition() {
        return viewHolder.videoView.getCurrentPosition();
    }

    public boolean backPressed() {
        stopVideoPlaybackEventually();
        // Stops any running playback and always reports false.
        return false;
    }

    private void stopVideoPlaybackEventually() {
        // Only playing video is stopped, so a paused video keeps its state.
        if (viewHolder != null && viewHolder.videoView.isPlaying()) {
            viewHolder.videoView.stopPlayback();
        }
    }
}
