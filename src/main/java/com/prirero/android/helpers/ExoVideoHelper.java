package com.prirero.android.helpers;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

/** ExoPlayer set-up. */
public final class ExoVideoHelper {

    private ExoVideoHelper() {
    }

    /**
     * A player for the video at the url (http(s), file or content), prepared and set to play as soon
     * as it can, repeating as given (a Player.REPEAT_MODE_* value). The caller releases it.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, String videoUrl, int repeatMode) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();
        player.setMediaItem(MediaItem.fromUri(videoUrl));
        player.setRepeatMode(repeatMode);
        player.setPlayWhenReady(true);
        player.prepare();
        return player;
    }
}
