// Stand-in for Toro's (im.ene.toro3:toro) ToroPlayer, which is not served: the members the app's
// feed view holders implement. A Container drives its ToroPlayer children through them.
package im.ene.toro;

import android.view.View;

import androidx.annotation.NonNull;

import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

public interface ToroPlayer {

    @NonNull
    View getPlayerView();

    @NonNull
    PlaybackInfo getCurrentPlaybackInfo();

    void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo);

    void play();

    void pause();

    boolean isPlaying();

    void release();

    boolean wantsToPlay();

    int getPlayerOrder();
}
