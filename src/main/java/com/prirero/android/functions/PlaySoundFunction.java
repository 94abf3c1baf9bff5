/*
 * Plays one sound from the url in the uri's params through a MediaPlayer that releases itself.
 * Preparation runs asynchronously; playback starts once prepared, and the player is released on
 * completion, on a playback error, or when setting it up throws.
 */
package com.prirero.android.functions;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.CouchTyper;

import java.util.Map;

import timber.log.Timber;

/**
 * prirero://playsound?{"url": "..."}: plays the sound at the url (http(s), file or content) once.
 */
public class PlaySoundFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        Map<String, Object> params = getParameters();
        String url = params != null ? CouchTyper.toString(params.get("url"), null) : null;
        if (Strings.isNullOrEmpty(url)) {
            Timber.w("%s: no sound url given", mUri);
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            // Marks the sound as a notification sound rather than media.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(PrireRoApplication.getInstance(), Uri.parse(url));
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(MediaPlayer::release);
            player.setOnErrorListener((mp, what, extra) -> {
                Timber.w("Unable to play %s (%d, %d)", url, what, extra);
                mp.release();
                // Returning true marks the error as handled, so the completion listener is not
                // called and the player is not released twice.
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            Timber.w(e, "Unable to play %s", url);
            player.release();
        }
    }
}
