/*
 * Shows a media navigation screen and, when playback is requested, checks that the media URL can
 * be reached before replacing itself with a full-screen MediaPlayerFragment. onCreateView builds a
 * MediaFragmentView from the nav doc, and onStart starts playback by itself when the doc asks for
 * auto-play. startPlayer shows a no-internet dialog for node addresses while offline. Otherwise it
 * probes the URL on a background task and, on success, launches the player fragment. The player
 * reports back through onActivityResult when its view is destroyed, which sets a flag that stops
 * auto-play from firing again.
 */
package com.prirero.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dialogs.NoInternetDialog;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.models.navdoc.MediaNavDoc;
import com.prirero.android.ui.views.MediaFragmentView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;

public class MediaNavFragment extends NavFragment<MediaNavDoc, MediaFragmentView> implements NoInternetDialog.NoInternetDialogListener {

    /**
     * Passed to the player as its target request code; onActivityResult only reacts to callbacks
     * that carry this value.
     */
    private static final int MEDIA_NAV_FRAGMENT_REQUEST_CODE = 22;
    protected MediaFragmentView mediaFragmentView;
    /**
     * Only ever set to true in this class, so once the player has closed, auto-play stays off for
     * the life of this instance.
     */
    private boolean mediaPlayerFragmentHasBeenDestroyed;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        ViewGroup rootView = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_media_nav);
        mediaFragmentView = new MediaFragmentView(this, getNavDoc(), rootView);
        mediaFragmentView.setupViews();
        return mediaFragmentView.getView();
    }

    @Override
    public void onStart() {
        // The auto-play check runs before super.onStart(), so playback can begin before the base
        // class's start logic.
        startPlayerWhenAutoPlay();
        super.onStart();
    }

    private void startPlayerWhenAutoPlay() {
        if (getNavDoc().isAutoPlay() && !mediaPlayerFragmentHasBeenDestroyed) {
            startPlayer();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == MEDIA_NAV_FRAGMENT_REQUEST_CODE && resultCode == MediaPlayerFragment.MEDIA_PLAYER_FRAGMENT_DESTROYED_RESULT_CODE) {
            // To prevent the media player from starting every time this fragment is recreated,
            // e.g. in cases when the device is re-oriented from portrait to landscape
            // and vice versa
            mediaPlayerFragmentHasBeenDestroyed = true;
        }
    }

    @Override
    protected void onReloadTriggered() {
        //ignore reload event
    }

    public void startPlayer() {
        // The offline dialog is shown only for node addresses. Other URLs are probed even when
        // offline, and a failure there ends in onError.
        if(!NetworkHelper.isOnline() && NetworkHelper.isNodeAddress(getNavDoc().getMediaUrl())) {
            NoInternetDialog noInternetDialog = new NoInternetDialog();
            noInternetDialog.setNoInternetDialogListener(this);
            noInternetDialog.show(getFragmentManager(), "no_internet_dialog");
        } else {
            // The progress bar is shown on the calling thread before the task starts. Both onError
            // and onSuccess hide it again.
            mediaFragmentView.showProgressBar();
            new SimpleTask() {

                @Override
                protected void doInBackground() throws Exception {
                    String videoUrlString = getMediaUrl();
                    UriScheme uriScheme = UriScheme.fromUriString(videoUrlString);
                    // HTTP and HTTPS fall through to the same HEAD probe, file URIs are checked on
                    // disk, and any other scheme throws.
                    switch (uriScheme) {
                        case HTTP:
                        case HTTPS: {
                            UrlLoader loader = new UrlLoader(videoUrlString);
                            int fileStatus = loader.head();
                            // Only an exact 200 passes. Any other status, such as 404, throws, so
                            // onError shows the not-reachable icon.
                            if (fileStatus != 200) {
                                throw new IllegalStateException("Video file not found: status code: " + fileStatus);
                            }
                            break;
                        }
                        case FILE:
                            // The string is turned into a File through java.net.URI, so it must be
                            // a valid absolute file: URI. FileHelper.validate decides whether the
                            // file is usable.
                            FileHelper.validate(new File(new URI(videoUrlString)));
                            break;

                        default:
                            throw new MalformedURLException("Unable to parse URI's scheme : " + videoUrlString);
                    }
                }


                @Override
                protected void onError(Throwable e) {
                    super.onError(e);
                    mediaFragmentView.hideProgressBar();
                    mediaFragmentView.displayFileNotReachableIcon();
                }

                @Override
                protected void onSuccess() {
                    mediaFragmentView.hideProgressBar();
                    // The icon is reset to its initial state before the player opens, so the view
                    // is ready again when the player is popped.
                    mediaFragmentView.displayInitialStateIcon();
                    startPlayerFragment();
                }
            }.execute();
        }
    }

    @Override
    public void onDismissDialog() {
        // Dismissing the no-internet dialog only switches the icon; playback is not attempted.
        mediaFragmentView.displayNoNetworkIcon();
    }

    private String getMediaUrl() {
        return getNavDoc().getMediaUrl();
    }

    protected void startPlayerFragment() {
        // The fragment manager is null when the fragment is not attached, for example when the
        // probe finishes after the user has left.
        if (getFragmentManager() == null) {
            return;
        }

        MediaPlayerFragment mediaPlayerFragment = MediaPlayerFragment.newInstance(getMediaUrl(),
                getNavDoc().shouldCache(),
                ((MediaNavDoc) getNavDoc()).getNavEventSpecs());
        // Set target fragment, in order for the next calls that are targeted back to this fragment to be able to work
        mediaPlayerFragment.setTargetFragment(this, MEDIA_NAV_FRAGMENT_REQUEST_CODE);

        // Removing this fragment and adding the player in one back-stack entry means Back reverses
        // both steps and restores this fragment. The player slides in from the bottom, the exits
        // freeze, and on pop the player slides back out.
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, R.anim.freeze, R.anim.freeze, R.anim.slide_out_bottom)
                .remove(this)
                .add(R.id.fullscreen_container, mediaPlayerFragment, "media_player")
                .addToBackStack("media_player")
                .commit();
        // The bottom navigation is told about the new fragment only when it is available.
        if (BottomNavUtils.isNavAvailable()) {
            BottomNavUtils.onFragmentAdded(getFragmentManager(), mediaPlayerFragment);
        }
    }
}
