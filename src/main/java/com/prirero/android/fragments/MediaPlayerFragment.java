/*
 * A full-screen video player that gets its URL, cache flag and close events through arguments,
 * picks a local or remote source, and drives a PlayFragmentView. loadVideoFile chooses one of four
 * paths: a cached copy, a direct node address, another remote URL, or a URL on a local IP address
 * that is first downloaded into a temporary cache file. Lifecycle callbacks keep the playback
 * position and the manual-pause state across pause and resume. They also switch immersive full
 * screen and a toolbar-hiding listener by orientation, and register for back presses. When the
 * view is destroyed the fragment reports to its target fragment; when the fragment is destroyed it
 * deletes any temporary file and runs the close events.
 */
package com.prirero.android.fragments;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.CollectionHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.NavEvent;
import com.prirero.android.ui.views.PlayFragmentView;
import com.prirero.android.utils.RenderValues;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayerFragment extends Fragment implements PrireRoActivity.BackPressedListener {

    /**
     * The result code sent to the target fragment from onDestroyView; MediaNavFragment checks for
     * this value.
     */
    public static final int MEDIA_PLAYER_FRAGMENT_DESTROYED_RESULT_CODE = 66;
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    private PlayFragmentView playFragmentView;
    /**
     * Saved in onPause and restored in onResume. Because the instance is retained, it also
     * survives rotation.
     */
    private int currentVideoPosition;
    /**
     * True only after the local-IP download path succeeds. This way onDestroy deletes downloaded
     * temporary files but leaves files obtained from UrlCacher.
     */
    private boolean isTemporalFileCreated;
    private File localVideoFile;
    private ViewTreeObserver.OnGlobalLayoutListener hideMainToolbarListener;
    private View mainToolbarView;
    /**
     * Captured in onPause so that onResume does not restart a video the user had paused.
     */
    private boolean wasManuallyPaused;

    @Nullable
    private ActionBar getActionBar() {
        // Assumes the host activity is a PrireRoActivity; returns null while detached.
        return getActivity() != null ? ((PrireRoActivity) getActivity()).getSupportActionBar() : null;
    }

    /**
     * Passed with each playUrl call: NODE for node addresses played directly, LOCAL for files on
     * the device (cached or downloaded), ANOTHER for any other remote URL.
     */
    public enum FileLocation {
        NODE, LOCAL, ANOTHER
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance is kept across configuration changes, so fields such as
        // currentVideoPosition and localVideoFile survive rotation.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout_ attributes on the layout's root are not
        // applied.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_media_player, null);
        playFragmentView = new PlayFragmentView(this, rootView);
        // Taken from the host activity and may be null; the toolbar helpers check for that.
        mainToolbarView = getActivity().findViewById(R.id.main_toolbar);
        // Loading starts as soon as the view exists. Its asynchronous callbacks write to
        // playFragmentView, which was assigned just above.
        loadVideoFile();
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        manageScreenConfiguration(newConfig);
    }

    private void manageScreenConfiguration(Configuration configuration) {
        // Landscape hides the toolbar and system bars. Any other orientation, including undefined,
        // restores them.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            addHideMainToolbarListener();
            hideSystemUi();
        } else {
            removeHideMainToolbarListener();
            showSystemUi();
        }
    }

    /**
     * Listener that hides the main toolbar whenever it is visible on a layout pass.
     */
    private void addHideMainToolbarListener() {
        if (mainToolbarView != null) {
            // Runs on every global layout pass, so if the action bar becomes visible again it is
            // hidden once more.
            hideMainToolbarListener = () -> {
                if (mainToolbarView.getVisibility() == View.VISIBLE && getActionBar() != null) {
                    getActionBar().hide();
                }
            };
            mainToolbarView.getViewTreeObserver().addOnGlobalLayoutListener(hideMainToolbarListener);
        }
    }

    /**
     * Combines the window's FLAG_FULLSCREEN with sticky immersive decor flags, so bars the user
     * swipes in hide again by themselves.
     */
    private void hideSystemUi() {
        // This piece of code hides the status bar on the top of the screen
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // These flags switch the decor view to sticky immersive mode
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void removeHideMainToolbarListener() {
        // A listener exists only after a landscape pass, and the toolbar may be missing, so both
        // are checked before removing.
        if (hideMainToolbarListener != null && mainToolbarView != null) {
            mainToolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(hideMainToolbarListener);
        }
        // The action bar is shown whether or not it was hidden, so this also runs safely in
        // portrait.
        if (getActionBar() != null) {
            getActionBar().show();
        }
    }

    private void showSystemUi() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SYSTEM_UI_FLAG_VISIBLE is 0, which clears every immersive flag set by hideSystemUi.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerBackPressedListener();
        // Controllers are added again on each start because onPause removes them.
        playFragmentView.addVideoViewControllers();

        // onConfigurationChanged only fires on a change while the fragment is running, so the
        // current orientation is also applied on each start.
        manageScreenConfiguration(getResources().getConfiguration());
    }


    private void registerBackPressedListener() {
        if(getActivity() != null) {
            ((PrireRoActivity) getActivity()).registerBackPressedListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!wasManuallyPaused) {
            playFragmentView.reStartPlaying();
        }
        // The position is restored even when playback stays paused; on the first resume it is 0.
        playFragmentView.setCurrentPosition(currentVideoPosition);
    }

    @Override
    public void onPause() {
        // Pausing comes before reading the position, so the saved value matches where playback
        // stopped.
        playFragmentView.pausePlaying();
        playFragmentView.removeControllerFromView();
        currentVideoPosition = playFragmentView.getCurrentPosition();
        wasManuallyPaused = playFragmentView.isManuallyPaused();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Undoes what onStart and the landscape handling set up (back listener, toolbar listener,
        // hidden bars), so the host activity is left in its normal state.
        unregisterBackPressedListener();
        removeHideMainToolbarListener();
        showSystemUi();
        super.onStop();
    }

    private void unregisterBackPressedListener() {
        if(getActivity() != null) {
            ((PrireRoActivity) getActivity()).removeBackPressedListener(this);
        }
    }

    /**
     * Requires a target fragment set by the caller, as MediaNavFragment does with
     * setTargetFragment. newInstance does not set one.
     */
    @Override
    public void onDestroyView() {
        // Inform the parent fragment that this fragment is destroyed
        getTargetFragment().onActivityResult(getTargetRequestCode(),
                MEDIA_PLAYER_FRAGMENT_DESTROYED_RESULT_CODE, null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Only files downloaded by this fragment are deleted; files from UrlCacher stay on disk.
        if (isTemporalFileCreated && localVideoFile != null) {
            localVideoFile.delete();
        }
        RenderValues renderValues = new RenderValues();
        // Close events run when the fragment is destroyed, not when its view is, so a retained
        // instance does not fire them on rotation.
        NavEventsUtils.runEvents(getOnCloseEvents(), NavEvent.NavEventType.CLOSE, renderValues, getActivity());
        super.onDestroy();
    }


    /**
     * URL-only form: no close events and no caching.
     */
    public static MediaPlayerFragment newInstance(String url) {
        return MediaPlayerFragment.newInstance(url, null);
    }

    /**
     * Same as the full form with caching turned off.
     */
    public static MediaPlayerFragment newInstance(String url, ArrayList<NavEvent> doOnClose) {
        return MediaPlayerFragment.newInstance(url, false, doOnClose);
    }

    public static MediaPlayerFragment newInstance(String url, boolean cache, ArrayList<NavEvent> doOnClose) {
        Bundle args = new Bundle();
        args.putString("video_url", url);
        args.putBoolean("cache", cache);
        // When doOnClose is null, the close-events key is simply left out of the arguments.
        if(doOnClose != null) {
            args.putSerializable("on_player_closed_events", doOnClose);
        }

        MediaPlayerFragment fragment = new MediaPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected List<NavEvent> getOnCloseEvents() {
        // Drops null entries from the list that was serialized in newInstance.
        return CollectionHelper.removeNulls((ArrayList<NavEvent>) getArguments().getSerializable("on_player_closed_events"));
    }

    protected boolean shouldCache() {
        return getArguments().getBoolean("cache");
    }

    protected String getVideoUrl() {
        return getArguments().getString("video_url");
    }


    protected void loadVideoFile() {
        final String videoUrlString = getVideoUrl();

        // Parsed once and reused for direct playback and for the downloaded file's name.
        final Uri videoUri = Uri.parse(videoUrlString);

        // Caching takes precedence over the address checks; a cached URL never reaches the node or
        // local-IP branches.
        if (shouldCache()) {
            new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception {
                    // Runs off the main thread and sets localVideoFile, which onSuccess then
                    // plays.
                    localVideoFile = UrlCacher.getCachedFile(videoUrlString);
                    FileHelper.validate(localVideoFile);
                }

                @Override
                protected void onError(Throwable e) {
                    super.onError(e);
                    playFragmentView.hideSpinner();
                    // Error code 1381 marks a failure in the cached path; 1380 below marks a
                    // failure in the temporary-download path.
                    ErrorUiNotifier.showDialog(1381, "general.operation_failed");
                }

                @Override
                protected void onSuccess() {
                    playFragmentView.hideSpinner();
                    playFragmentView.playUrl(Uri.fromFile(localVideoFile), FileLocation.LOCAL);
                }

            }.execute();
        } else if (NetworkHelper.isNodeAddress(videoUrlString)) {
            // Node addresses are streamed directly with no background work or spinner.
            playFragmentView.playUrl(videoUri, FileLocation.NODE);
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) throws Exception {
                    // The local-address check runs on a background thread before any playback
                    // decision.
                    return NetworkHelper.isLocalIpAddress(videoUri);
                }

                @Override
                protected void onSuccess(Boolean result) {
                    // Non-local URLs are streamed directly. URLs on a local IP are downloaded to
                    // the cache directory first and played from disk.
                    if (!result) {
                        playFragmentView.playUrl(videoUri, FileLocation.ANOTHER);
                    } else {
                        new SimpleTask() {
                            @Override
                            protected void onPreExecute() {
                                playFragmentView.showSpinner();
                            }

                            @Override
                            protected void doInBackground() throws Exception {
                                UrlLoader loader = new UrlLoader(videoUrlString);
                                InputStream inputStream = loader.getInputStream();
                                // The temporary file takes the URL's last path segment as its
                                // name; for example, .../videos/clip.mp4 gives clip.mp4.
                                String videoFileName = videoUri.getLastPathSegment();
                                localVideoFile = FileHelper.createCacheDirFile(inputStream, videoFileName, getActivity());
                                FileHelper.validate(localVideoFile);
                                // Set only after validation passes, so onDestroy's cleanup applies
                                // just to files that reached this point.
                                isTemporalFileCreated = true;
                            }

                            @Override
                            protected void onError(Throwable e) {
                                super.onError(e);
                                playFragmentView.hideSpinner();
                                ErrorUiNotifier.showDialog(1380, "general.operation_failed");
                            }

                            @Override
                            protected void onSuccess() {
                                playFragmentView.hideSpinner();
                                playFragmentView.playUrl(Uri.fromFile(localVideoFile), FileLocation.LOCAL);
                            }
                        }.execute();
                    }
                }
            }.execute();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Forwards the press to the view; the null check covers calls before onCreateView. The
        // method always returns false.
        if(playFragmentView != null) {
            playFragmentView.backPressed();
        }
        return false;
    }
}
