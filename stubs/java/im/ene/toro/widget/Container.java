// Stand-in for Toro's (im.ene.toro3:toro) Container, which is not served: a RecyclerView that plays
// the ToroPlayer view holders that want to play (the first by player order) once scrolling stops,
// and pauses and releases the others.
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

public class Container extends RecyclerView {

    public Container(@NonNull Context context) {
        super(context);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            updatePlayback();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            post(this::updatePlayback);
        }
    }

    @Override
    public void onChildDetachedFromWindow(@NonNull View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer) {
            ToroPlayer player = (ToroPlayer) holder;
            player.pause();
            player.release();
        }
    }

    /**
     * Plays the attached player that wants to play and has the lowest player order; pauses the
     * others.
     */
    public void updatePlayback() {
        List<ToroPlayer> players = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder instanceof ToroPlayer) {
                players.add((ToroPlayer) holder);
            }
        }
        ToroPlayer toPlay = null;
        for (ToroPlayer player : players) {
            if (player.wantsToPlay() && (toPlay == null || player.getPlayerOrder() < toPlay.getPlayerOrder())) {
                toPlay = player;
            }
        }
        for (ToroPlayer player : players) {
            if (player != toPlay && player.isPlaying()) {
                player.pause();
            }
        }
        if (toPlay != null && !toPlay.isPlaying()) {
            toPlay.initialize(this, toPlay.getCurrentPlaybackInfo() != null ? toPlay.getCurrentPlaybackInfo() : new PlaybackInfo());
            toPlay.play();
        }
    }
}
