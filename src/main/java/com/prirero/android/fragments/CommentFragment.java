/*
 * Lets the user post a comment or question for an interactive session, optionally addressed to a
 * chosen replier. The session must be set through setInteractiveSession before onCreate. onCreate
 * reads the session's comment settings: confirmation style, fp_type, post method and an optional
 * repliers row document. onCreateView builds a CommentFragmentView and, when a repliers document
 * exists, loads its rows into a picker. On send, askQuestion builds the message body and either
 * posts it through PrireRoNode or saves it to the event database and flushes upstream replication.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.listviews.ModelAdapter;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.RowNavDoc;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.tasks.precalculaterows.BaseRowsDataCalculator;
import com.prirero.android.ui.views.CommentFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommentFragment extends CoreFragment {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected static final String TAG = CommentFragment.class.getSimpleName();

    public static final String REPLIER_NAV_NAME = "votecommentreplier_row";

    protected VoteCommentNavDoc mParentNavDoc;

    private CommentFragmentView view;

    protected String mConfirmType;
    protected String mFpType;
    protected String mPostMethod;
    protected RowNavDoc mRepliersNavDoc;

    protected ModelAdapter mRepliersAdapter;

    private InteractiveSession interactiveSession;

    @Override
    public void setTitle() {
        // nothing to do
    }

    @Override
    public void onCreate(Bundle savedInstanceState, boolean restoreFragments) {

        // Restoring child fragments is switched off, whatever the caller passes.
        super.onCreate(savedInstanceState, false);
        setOwnToolbar(false);

        // do we have comment settings?
        if (interactiveSession != null && interactiveSession.getComments() != null) {
            final Map<String, Object> commentSettings = interactiveSession.getComments();

            mConfirmType = (String) commentSettings.get("confirm");
            // A missing or empty fp_type falls back to "qna_comment".
            mFpType = Strings.nullToEmpty((String) commentSettings.get("fp_type"));
            if (mFpType.equals("")) {
                mFpType = "qna_comment";
            }
            mPostMethod = (String) commentSettings.get("method");

            try {
                // A repliers entry that fails to convert is logged and leaves mRepliersNavDoc
                // null, so the fragment runs without a replier picker.
                mRepliersNavDoc = ObjectMapperFactory.getObjectMapper()
                        .convertValue((Map) commentSettings.get("repliers"), RowNavDoc.class);
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Unable to parse repliers feature information");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = inflateFragmentView(inflater, container, R.layout.fragment_comment);

        // Without a session the layout is inflated, but the fragment shows no view.
        if (interactiveSession == null) {
            return null;
        }

        view = new CommentFragmentView(this, interactiveSession, containerView);
        view.setParentNavDoc(mParentNavDoc);

        view.themeViews();
        view.setSendQuestionClickListener(v -> {
            askQuestion();
        });
        view.setupViews();

        if (mRepliersNavDoc == null) {
            // No replies needed
            return view.getView();
        }

        // Show replier
        view.showReplier();

        // Create replier element template
        view.setReplierRenderingTemplate(mRepliersNavDoc);

        mRepliersAdapter = new ModelAdapter(getActivity(), mRepliersNavDoc);

        // Load all the data for repliers
        mRepliersNavDoc.getSourceLoader().loadSource(data -> {
            // An empty replier list returns early, so the adapter stays empty and the picker is
            // never set up.
            if (data.isEmpty()) {
                return;
            }

            // Calculate the replier rows from the loaded data
            BaseRowsDataCalculator repliersCalculator = new BaseRowsDataCalculator(mRepliersNavDoc, data);
            repliersCalculator.getRowInfos()
                    .observeOn(AndroidSchedulers.mainThread()) // Switch back to main thread once calculation done
                    .subscribe(rowInfos -> {
                        // The adapter is cleared before rows are added, so each load replaces the
                        // previous rows instead of appending to them.
                        mRepliersAdapter.clear();
                        mRepliersAdapter.addAll(rowInfos);
                        mRepliersAdapter.notifyDataSetChanged();

                        if (view != null) {
                            view.setupReplierPicker(mRepliersAdapter);
                        }
                    });
        });

        return view.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume focuses the question field and shows the keyboard; showKeyboard does nothing
        // when no view was built.
        showKeyboard();
    }

    protected void onReloadTriggered() {
        view.setupViews();
    }

    private void showKeyboard() {
        if (view == null) {
            return;
        }
        DeviceHelper.showKeyboard(getActivity(), view.getHolder().questionEdit);
    }

    private void hideKeyboard() {
        DeviceHelper.forceHideKeyboard(getActivity());
    }

    public void setParentNavDoc(VoteCommentNavDoc parentNavDoc) {
        mParentNavDoc = parentNavDoc;
    }

    protected void askQuestion() {
        // Without a question, no task is started and no progress bar is shown.
        if (!view.hasQuestion()) {
            return;
        }

        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                Map<String, Object> qn = getMessageBody();

                PrireRoEvent event = mApp.getActiveEvent();

                // "api" posts directly through PrireRoNode and fails the task on an unsuccessful
                // response; any other method stores the comment in the local event database with
                // extra fp_type, fp_repl and status fields.
                if ("api".equals(mPostMethod)) {
                    if (!PrireRoNode.askQuestion(event, qn).isSuccessful()) {
                        throw new Exception("Failed to execute tag cloud entry.");
                    }

                } else {
                    qn.put("fp_type", mFpType);
                    qn.put("fp_repl", "unsafe");
                    qn.put("status", "sandbox");

                    PrireRoDatabase db = event.getEventDatabase();

                    // A failed local save is shown in a dialog and rethrown, so replication is
                    // not flushed and the input is kept.
                    try {
                        db.create(qn);

                    } catch (Exception e) {
                        PrireRoLog.e(TAG, "Unable to save comment to local db", e);
                        ErrorUiNotifier.showDialog(
                                1460,
                                "general.operation_failed"
                        );
                        throw e;
                    }

                    getServiceManager().flushReplication(ReplStreamType.UPSTREAM);
                }
            }

            @Override
            protected void onPreExecute() {
                // The progress bar appears only for the "server" or "info" confirm types, matched
                // ignoring case; other types post without it.
                if ("server".equalsIgnoreCase(mConfirmType) || "info".equalsIgnoreCase(mConfirmType)) {
                    view.showProgressBar();
                }
            }

            @Override
            protected void onSuccess() {
                view.hideProgressBar();

                // The posted message is shown only for a confirm type of exactly "info"; the
                // comment and the chosen replier are cleared after every successful send.
                if ("info".equals(mConfirmType)) {
                    view.displaySnackbar("comment_posted", 0);
                }

                view.clearComment();
                view.clearReplier();
            }

            @Override
            protected void onError(Throwable e) {
                // On failure the comment and replier stay in the view, so the user can send again.
                PrireRoLog.e(TAG, "Unable to send comment", e);
                view.hideProgressBar();
            }

            // A LinkedHashMap keeps the keys in insertion order in the body that is sent or
            // stored.
            private Map<String, Object> getMessageBody() {
                Map<String, Object> qn = new LinkedHashMap<>();
                qn.put("fp_owner", mApp.getActiveEvent().getActivatedPerson().getId());
                qn.put("interactivesessionid", interactiveSession.getId());
                qn.put("is_anonymous", view.getAnonymousStatus());
                qn.put("comment", view.getQuestion());
                // Seconds since the epoch as an int: 12_345_678 ms becomes 12_345 s.
                qn.put("timestamp_created", (int) (System.currentTimeMillis() / 1000));

                // The replier entry is added only when one is chosen, as a nested map holding its
                // label and pid.
                if (view.isReplierChosen()) {
                    Map<String, Object> replier = new LinkedHashMap<>();
                    replier.put("label", view.getReplierLabel());
                    replier.put("pid", view.getReplierPid());

                    qn.put("replier", replier);
                }

                return qn;
            }

        }.execute();
    }

    /**
     * Must be called before onCreate; otherwise the comment settings are not read and onCreateView
     * returns null.
     */
    public void setInteractiveSession(final InteractiveSession session) {
        interactiveSession = session;
    }
}
