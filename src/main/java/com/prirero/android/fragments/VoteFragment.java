/*
 * A fragment that shows the voting controls for an interactive session and posts the chosen value
 * to the server. Button taps reach VoteButtonClickCallBack, which queues the vote on the handler
 * with a 100 ms delay. The handler then calls castVote, which runs a SimpleTask that shows
 * feedback, posts the vote in the background and updates the view on success or error. The type of
 * feedback depends on confirmType, which onCreate reads from the session's vote info. Because of
 * that, setInteractiveSession and setParentNavDoc must be called before onCreate and onCreateView
 * run.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Preconditions;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.ui.views.VoteFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;

public class VoteFragment extends CoreFragment {

    protected static final String TAG = VoteFragment.class.getSimpleName();
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    public static final String SERVER_CONFIRM_TYPE = "server";
    public static final String INFO_CONFIRM_TYPE = "info";

    public static final String POSTING_FAILED_ERROR = "Posting failed";
    public static final String NO_INTERNET_CONNECTION_ERROR = "Missing Internet connection";

    private InteractiveSession interactiveSession;
    private VoteFragmentView view;
    protected String confirmType;
    protected VoteCommentNavDoc parentNavDoc;

    @Override
    public void setTitle() {}

    @Override
    public void onCreate(Bundle savedInstanceState, boolean ignoredFlag) {
        super.onCreate(savedInstanceState, false);
        setOwnToolbar(false);

        // confirmType is only read when both the session and its vote info exist; otherwise it
        // keeps whatever value it had, for example one set through setConfirmType.
        if (null != interactiveSession && null != interactiveSession.getVoteInfo()) {
            confirmType = (String) interactiveSession.getVoteInfo().get("confirm");
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflateFragmentView(inflater, container, R.layout.fragment_voting);
        // The view gets the session here, so a session set after this point is never seen by the
        // view.
        view = new VoteFragmentView(this, interactiveSession, fragmentView);
        view.setButtonCallBack(new VoteButtonClickCallBack());
        view.setParentNavDoc(parentNavDoc);
        view.setupViews();
        view.themeViews();

        return view.getView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // view is null when onCreateView never ran; otherwise the loading dialog is hidden so it
        // does not stay up after the fragment is destroyed.
        if (null != view) {
            view.hideLoadingDialog();
        }
    }

    public void setParentNavDoc(final VoteCommentNavDoc parentNavDoc) {
        this.parentNavDoc = parentNavDoc;
    }

    /**
     * Each message carries the vote as a boxed Integer in obj, set by handleVoteButtonClick, and
     * is unboxed here before casting the vote.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int vote = (int) msg.obj;
            castVote(vote);
        }
    };
    protected void castVote(final int vote) {
        new SimpleTask() {
            @Override
            protected void onPreExecute() {
                // The comparison ignores case. "info" shows an indefinite snackbar until success
                // or error replaces it, "server" shows a progress bar, and any other value shows
                // nothing.
                if (confirmType.equalsIgnoreCase(INFO_CONFIRM_TYPE)) {
                    view.displaySnackbar(view.translate("posting_vote"), Snackbar.LENGTH_INDEFINITE);
                } else if (confirmType.equalsIgnoreCase(SERVER_CONFIRM_TYPE)) {
                    view.showProgressBar();
                }
            }

            @Override
            protected void doInBackground() throws Exception {
                PrireRoEvent event = mApp.getActiveEvent();
                // A LinkedHashMap keeps the insertion order pid, interactivesessionid, castvalue
                // for the parameters handed to postVote.
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("pid", event.getPersonId());
                params.put("interactivesessionid", interactiveSession.getId());
                params.put("castvalue", vote);

                // try-with-resources closes the response when the block ends; a non-2xx status is
                // logged with the status message and turned into an exception carrying
                // POSTING_FAILED_ERROR.
                try (Response response = PrireRoNode.postVote(event, params)) {

                    if (!response.isSuccessful()) {
                        PrireRoLog.e(TAG, "Posting failed, request result was unsuccessful: " + response.message());
                        throw new Exception(POSTING_FAILED_ERROR);
                    }
                }
            }

            @Override
            protected void onError(Throwable error) {
                onVotingError(error);
            }

            @Override
            protected void onSuccess() {
                // The progress bar is hidden for every confirm type; only "info" also shows a
                // short confirmation snackbar.
                view.hideProgressBar();
                if (confirmType.equalsIgnoreCase(INFO_CONFIRM_TYPE)) {
                    view.displaySnackbar(view.translate("vote_posted"), Snackbar.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    /**
     * Every vote uses message code 0, so removing code 0 drops a vote still waiting in its 100 ms
     * delay. For example, tapping 1 and then 2 within 100 ms cancels the message for 1, and only
     * castVote(2) runs.
     */
    public class VoteButtonClickCallBack {
        public void handleVoteButtonClick(final int vote) {
            handler.removeMessages(0);
            Message msg = handler.obtainMessage(0, vote);
            handler.sendMessageDelayed(msg, 100);
        }

    }

    public void setInteractiveSession(InteractiveSession session) {
        interactiveSession = session;
    }

    @VisibleForTesting
    public void onVotingError(@NonNull Throwable error) {
        // A null error fails here with a NullPointerException that carries the given message,
        // before the view is touched.
        Preconditions.checkNotNull(error, "Throwable is NULL!");
        view.hideProgressBar();
        // The connectivity check comes first, so when offline the missing-connection message is
        // shown for any confirm type. When online, only "info" shows the failure text; "server"
        // just loses its progress bar.
        if (!NetworkHelper.isOnline()) {
            view.displaySnackbar(NO_INTERNET_CONNECTION_ERROR, Snackbar.LENGTH_SHORT);
        } else if (confirmType.equalsIgnoreCase(INFO_CONFIRM_TYPE)) {
            view.displaySnackbar(POSTING_FAILED_ERROR, Snackbar.LENGTH_SHORT);
        }
    }

    /**
     * Lets tests set the confirm type without building a session with vote info.
     */
    @VisibleForTesting
    public void setConfirmType(final String confirmType) {
        this.confirmType = confirmType;
    }

    /**
     * Lets tests inject a view, since otherwise view is only assigned in onCreateView.
     */
    @VisibleForTesting
    public void setNavView(final VoteFragmentView view) {
        this.view = view;
    }
}
