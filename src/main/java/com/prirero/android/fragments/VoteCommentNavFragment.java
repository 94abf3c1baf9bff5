/*
 * Shows a vote pane and a comment pane for an interactive session. onCreateView builds the
 * VoteCommentFragmentView and starts loading the session, taken from the nav doc's embedded voting
 * data or else fetched from the event database under a mustache-rendered id. Once the activity is
 * visible, loadFragments creates a VoteFragment, a CommentFragment or both, chooses which pane to
 * show, and in some cases stores the session and invalidates the menu so setNavMenu can add a
 * switch item. With live-slides voting enabled, a polling task reloads the fragments whenever the
 * live vote question changes, and the task is cancelled in onDestroy.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;
import com.prirero.android.tasks.LiveSlidesVotingUpdatesTask;
import com.prirero.android.ui.views.VoteCommentFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

public class VoteCommentNavFragment extends NavFragment<VoteCommentNavDoc, VoteCommentFragmentView> {
    protected final static String TAG = VoteCommentNavFragment.class.getSimpleName();
    protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected VoteFragment voteFragment;
    CommentFragment commentFragment;
    /**
     * Set only by loadFragments when the session has both votes and comments and voting stays in
     * front. Until then, setNavMenu adds nothing.
     */
    protected InteractiveSession interactiveSession;

    protected VoteCommentFragmentView voteCommentFragmentView;
    private LiveSlidesVotingUpdatesTask liveSlidesVotingUpdatesTask;


    public VoteCommentNavDoc getParentNavDoc() {
        return super.getNavDoc();
    }

    @Override
    public void setNavMenu() {

        // Equal flags mean both panes or neither are shown, so the switch item is offered only
        // when exactly one pane is visible.
        if (voteCommentFragmentView.isVoteShown() == voteCommentFragmentView.isCommentShown()) {
            return;
        }

        if (interactiveSession == null) {
            return;
        }

        // Switching needs both kinds of content to have a target.
        if (!interactiveSession.hasVotes() || !interactiveSession.hasComments()) {
            return;
        }

        // inflate menu
        Menu menu = inflateMenu(R.menu.vote_comment_menu);

        MenuItem itemSwitch = menu.findItem(R.id.menu_switch_vote_comment);
        final String switchToCommentingTitle = voteCommentFragmentView.translate("switch_to_commenting");
        final String switchToVotingTitle = voteCommentFragmentView.translate("switch_to_voting");

        // The title names the pane the user would switch to, not the pane shown now.
        String menuTitle = voteCommentFragmentView.isVoteShown() ? switchToCommentingTitle : switchToVotingTitle;

        itemSwitch.setTitle(menuTitle);
        itemSwitch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The new title is picked from the state before switching. If voting was shown,
                // the comment pane opens and the item now offers a switch back to voting, and the
                // reverse happens otherwise.
                String key = voteCommentFragmentView.isVoteShown() ? switchToVotingTitle : switchToCommentingTitle;
                if (voteCommentFragmentView.isVoteShown()) {
                    voteCommentFragmentView.showCommentPane();
                } else {
                    voteCommentFragmentView.showVotingPane();
                }

                itemSwitch.setTitle(key);
                return true;
            }
        });
        Themer.themeMenuIcons(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateFragmentView(inflater, container, R.layout.fragment_votecomment_nav);

        voteCommentFragmentView = new VoteCommentFragmentView(this, getParentNavDoc(), rootView);

        // The view is returned without waiting. What follows depends on NavDocumentLoader's
        // onSuccess or onError.
        new NavDocumentLoader().execute();

        return voteCommentFragmentView.getView();
    }

    protected class NavDocumentLoader extends SimpleTask{
        protected InteractiveSession childNavDoc;

        @Override
        protected void doInBackground() throws Exception {
            PrireRoDatabase db = mApp.getActiveEvent().getEventDatabase();
            // Embedded voting data takes precedence over the database lookup.
            if (getNavDoc().getVotingData() != null) {
                childNavDoc = getNavDoc().getVotingData();
            } else {
                try {
                    childNavDoc = db.get(InteractiveSession.class, getChildDocId());
                } catch (DatabaseOperationException ex){
                    if (getNavDoc().isLiveSlidesVotingEnabled()) {
                        PrireRoLog.w(TAG, "Default vote/comment child doc missing", ex);
                    } else {
                        throw ex;
                    }
                }
            }
        }

        @Override
        protected void onError(Throwable t) {
            super.onError(t);
            // show an error and leave the screen
            ErrorUiNotifier.showDialog(1320, "votecomment_nav.fetch_vote_failed");
            getFragmentManager().popBackStackImmediate();
        }

        @Override
        protected void onSuccess() {
            // Fragment work waits until the activity is visible. The null-activity check covers a
            // fragment detached in the meantime.
            AppHelper.INSTANCE.onActivityVisible(fragmentManager -> {
                if (getActivity() == null) {
                    return;
                }
                loadFragments(childNavDoc);
                if (getNavDoc().isLiveSlidesVotingEnabled()){
                    startLiveVoting();
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        // Cancelling with interruption stops the polling task before the fragment goes away.
        if (liveSlidesVotingUpdatesTask != null){
            liveSlidesVotingUpdatesTask.cancel(true);
            liveSlidesVotingUpdatesTask = null;
        }
        super.onDestroy();
    }

    protected String getChildDocId() {

        // The id comes from the data source's doc id, or from the nav doc's interactive session id
        // if that is null or empty. The chosen value is then rendered as a template with a fresh
        // RenderValues.
        DataSource dataSource = getParentNavDoc().getDataSource();
        String docId = null;
        if (dataSource != null) {
            docId = dataSource.getDocId();
        }

        if (Strings.isNullOrEmpty(docId)) {
            docId = getParentNavDoc().getInteractiveSessionDocId();
        }

        RenderValues renderValues = new RenderValues();
        docId = MustacheHelper.execute(docId, renderValues);

        return docId;
    }

    protected void loadFragments(InteractiveSession interactiveSession) {
        if (interactiveSession == null) {
            return;
        }

        // Each call creates new fragment instances, so a new live question replaces the vote
        // fragment.
        if (interactiveSession.hasVotes()) {
            voteFragment = new VoteFragment();
            voteFragment.setInteractiveSession(interactiveSession);
            voteFragment.setParentNavDoc(getParentNavDoc());
            voteCommentFragmentView.replaceVoteFragment(voteFragment);

            voteCommentFragmentView.showVotingPane();
        }

        if (interactiveSession.hasComments()) {
            commentFragment = new CommentFragment();
            commentFragment.setInteractiveSession(interactiveSession);
            commentFragment.setParentNavDoc(getParentNavDoc());
            voteCommentFragmentView.addCommentFragmentIfNecessary(commentFragment);

            // Comments go in front when there are no votes, or for a fullscreen nav doc in
            // dual-pane layout. Otherwise voting stays in front and the menu is rebuilt to offer
            // the switch.
            if (!interactiveSession.hasVotes() || (mApp.isDualPanes() && getParentNavDoc().isFullscreen())) {
                voteCommentFragmentView.showCommentPane();
            } else {
                this.interactiveSession = interactiveSession;
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onReloadTriggered() {
        //do nothing
    }

    private void startLiveVoting() {

        // This local TAG shadows the class TAG for the log lines below.
        final String TAG = "LIVE_VOTE";

        LiveSlidesSettings liveSlidesVotingSettings = getNavDoc().getLiveSlidesVotingSettings();

        // Polls the live-slides URL passed to execute at the configured refresh interval.
        liveSlidesVotingUpdatesTask = new LiveSlidesVotingUpdatesTask(liveSlidesVotingSettings.getRefreshInterval()) {
            // Holds the question currently loaded, so repeated polls of the same question do
            // nothing.
            private String lastVoteQuestionId;

            @Override
            public void onNewInfo(LiveSlidesInfo liveSlidesInfo) {
                AppHelper.INSTANCE.onActivityVisible(fragmentManager -> {

                    if (getActivity() == null) {
                        return;
                    }
                    PrireRoLog.v(TAG, "get " + liveSlidesInfo);

                    // Leaving voting mode after a question was loaded pops the back stack.
                    // lastVoteQuestionId is kept, so if the same question comes back it is treated
                    // as already loaded.
                    if (liveSlidesInfo.getMode() != LiveSlidesInfo.LiveMode.Voting && lastVoteQuestionId != null) {
                        fragmentManager.popBackStack();
                    }

                    if (liveSlidesInfo.getVotingInfo() == null) {
                        return;
                    }

                    String voteQuestionId = liveSlidesInfo.getVotingInfo().getVoteQuestionId();

                    PrireRoLog.v(TAG, voteQuestionId);

                    // Objects.equal treats two nulls as equal, so a null question id before any
                    // question has loaded also returns here.
                    if (Objects.equal(voteQuestionId, lastVoteQuestionId)) {
                        return;
                    }
                    PrireRoLog.e(TAG, voteQuestionId + " != " + lastVoteQuestionId);

                    lastVoteQuestionId = voteQuestionId;
                    // This session comes from the poll result itself rather than from the
                    // database.
                    InteractiveSession interactiveSession = liveSlidesInfo.getVotingInfo().getVoteNavDoc();
                    loadFragments(interactiveSession);
                });

            }

        };

        liveSlidesVotingUpdatesTask.execute(liveSlidesVotingSettings.getLiveSlidesUrl());
    }
}
