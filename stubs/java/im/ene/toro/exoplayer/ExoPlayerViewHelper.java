// Stand-in for Toro's (im.ene.toro3:toro-ext-exoplayer) ExoPlayerViewHelper, which is not served:
// plays one media Uri with ExoPlayer (the served exoplayer-core) in the ToroPlayer's PlayerView.
package im.ene.toro.exoplayer;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.concurrent.CopyOnWriteArrayList;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

/**
 * Holds at most one SimpleExoPlayer at a time: initialize builds and prepares it without playing,
 * play and pause only switch playWhenReady, and release saves window and position into
 * latestPlaybackInfo before freeing the player, so the next initialize builds a new one.
 */
public class ExoPlayerViewHelper {

    private final ToroPlayer player;
    private final Uri mediaUri;
    private final CopyOnWriteArrayList<Playable.EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final PlaybackInfo latestPlaybackInfo = new PlaybackInfo();
    private SimpleExoPlayer exoPlayer;
    private float volume = 1f;

    private final Player.Listener exoListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            notifyState();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            notifyState();
        }

        @Override
        public void onRenderedFirstFrame() {
            for (Playable.EventListener listener : eventListeners) {
                listener.onRenderedFirstFrame();
            }
        }
    };

    public ExoPlayerViewHelper(@NonNull ToroPlayer player, @NonNull Uri mediaUri) {
        this.player = player;
        this.mediaUri = mediaUri;
    }

    private void notifyState() {
        if (exoPlayer == null) {
            return;
        }
        for (Playable.EventListener listener : eventListeners) {
            listener.onPlayerStateChanged(exoPlayer.getPlayWhenReady(), exoPlayer.getPlaybackState());
        }
    }

    /**
     * Creates the ExoPlayer for the media, attaches it to the player's PlayerView and seeks to the
     * given playback info, without starting playback.
     */
    public void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo) {
        if (exoPlayer == null) {
            View view = player.getPlayerView();
            exoPlayer = new SimpleExoPlayer.Builder(view.getContext()).build();
            exoPlayer.addListener(exoListener);
            exoPlayer.setMediaItem(MediaItem.fromUri(mediaUri));
            exoPlayer.setVolume(volume);
            if (view instanceof PlayerView) {
                ((PlayerView) view).setPlayer(exoPlayer);
            }
        }
        if (playbackInfo.getResumeWindow() != PlaybackInfo.INDEX_UNSET) {
            exoPlayer.seekTo(playbackInfo.getResumeWindow(),
                    playbackInfo.getResumePosition() == PlaybackInfo.TIME_UNSET ? C.TIME_UNSET : playbackInfo.getResumePosition());
        }
        exoPlayer.prepare();
    }

    public void play() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (exoPlayer != null) {
            exoPlayer.setVolume(volume);
        }
    }

    @NonNull
    public PlaybackInfo getLatestPlaybackInfo() {
        if (exoPlayer != null) {
            latestPlaybackInfo.setResumeWindow(exoPlayer.getCurrentWindowIndex());
            latestPlaybackInfo.setResumePosition(Math.max(0, exoPlayer.getCurrentPosition()));
        }
        return latestPlaybackInfo;
    }

    public void addEventListener(@NonNull Playable.EventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(Playable.EventListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * Keeps the position for a later initialize, detaches and releases the ExoPlayer.
     */
    public void release() {
        if (exoPlayer != null) {
            getLatestPlaybackInfo();
            View view = player.getPlayerView();
            if (view instanceof PlayerView) {
                ((PlayerView) view).setPlayer(null);
            }
            exoPlayer.removeListener(exoListener);
            exoPlayer.release();
            exoPlayer = null;
        }
    }
}
