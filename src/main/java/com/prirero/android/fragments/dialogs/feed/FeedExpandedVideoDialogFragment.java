/*
 * Shows one video full screen in a frameless dialog, using a player that is built on each start
 * and released on each stop. newInstance puts the URL in the arguments, and onCreateView reads it
 * back. onStart asks ExoVideoHelper for a player with REPEAT_MODE_ONE, attaches the video listener
 * and binds the player to the PlayerView. onStop detaches the listener and releases the player.
 * When the first frame renders, the spinner hides and sound is muted. The two volume icons swap
 * visibility, and tapping the visible one toggles the sound.
 */
package com.prirero.android.fragments.dialogs.feed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.common.base.Preconditions;
import com.prirero.android.R;
import com.prirero.android.helpers.ExoVideoHelper;

public class FeedExpandedVideoDialogFragment extends DialogFragment {
    public static final String ARGS_VIDEO_URL = "videoUrl";

    private String videoUrl;
    private ProgressBar progressBar;
    private ImageView volumeOn;
    private ImageView volumeOff;

    private SimpleExoPlayer simpleExoPlayer;
    private PlayerView playerView;

    /**
     * Kept in a field so that the same instance added in initVideoPlayer is the one removed in
     * releaseVideoPlayer.
     */
    private VideoListener videoListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }

        @Override
        public void onRenderedFirstFrame() {
            progressBar.setVisibility(View.GONE);
            // Sound always starts off: the first rendered frame forces the muted state, whichever
            // icon was showing before.
            mute();
        }
    };

    public static FeedExpandedVideoDialogFragment newInstance(@NonNull String videoUrl) {
        // Fails fast with a NullPointerException here, instead of later when a player is built
        // from a null URL.
        Preconditions.checkNotNull(videoUrl, "Video url is NULL!");
        FeedExpandedVideoDialogFragment fragment = new FeedExpandedVideoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_VIDEO_URL, videoUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature only takes effect before the window gets content, so it runs on the
        // dialog that super has just created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stretches the window to the full width and height; without this, the dialog keeps its
        // default wrapped size.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true, inflate returns the container when one is given and the inflated
        // layout only when container is null; the lookups below work in both cases.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_feed_video_fullscreen, container, true);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The URL is read here, so initVideoPlayer in onStart depends on onCreateView having run
        // first.
        videoUrl = getArguments().getString(ARGS_VIDEO_URL);
        playerView = (PlayerView) rootView.findViewById(R.id.pvFullScreen);
        volumeOn = (ImageView) rootView.findViewById(R.id.volumeOn);
        volumeOff = (ImageView) rootView.findViewById(R.id.volumeOff);

        initListeners();
        return rootView;
    }

    private void initListeners() {
        volumeOn.setOnClickListener(view -> {
            mute();
        });
        volumeOff.setOnClickListener(view -> {
            unMute();
        });
    }

    private void mute() {
        // The player exists only after onStart, so an earlier tap just switches the icons.
        if (simpleExoPlayer != null) {
            simpleExoPlayer.setVolume(0.0f);
        }
        volumeOn.setVisibility(View.GONE);
        volumeOff.setVisibility(View.VISIBLE);
    }

    private void unMute() {
        if (simpleExoPlayer != null) {
            simpleExoPlayer.setVolume(1.0f);
        }
        volumeOn.setVisibility(View.VISIBLE);
        volumeOff.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        initVideoPlayer();
    }

    private void initVideoPlayer() {
        // REPEAT_MODE_ONE asks the helper to loop the single video.
        simpleExoPlayer = ExoVideoHelper.newSimpleInstance(getContext(), videoUrl, Player.REPEAT_MODE_ONE);
        simpleExoPlayer.addVideoListener(videoListener);
        playerView.setPlayer(simpleExoPlayer);
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseVideoPlayer();
    }

    /**
     * Expects a player built by initVideoPlayer; it detaches the listener before release so that
     * callbacks stop reaching the fragment.
     */
    public void releaseVideoPlayer() {
        simpleExoPlayer.removeVideoListener(videoListener);
        simpleExoPlayer.release();
    }
}
