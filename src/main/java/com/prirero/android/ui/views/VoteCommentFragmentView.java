/*
 * Hosts a vote pane and a comment pane inside one navigation fragment and switches which pane is
 * visible. The panes are the layout's vote and comment containers, and the view holder keeps
 * references to both. Child fragments go into those containers through the nav fragment's child
 * fragment manager. The vote fragment is replaced on each call, while the comment fragment is
 * added only once. The show methods set container visibility so that phones, and tablets not in
 * fullscreen mode, show one pane at a time.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirero.android.R;
import com.prirero.android.fragments.CommentFragment;
import com.prirero.android.fragments.VoteCommentNavFragment;
import com.prirero.android.fragments.VoteFragment;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;

public class VoteCommentFragmentView extends NavFragmentView<VoteCommentNavDoc, VoteCommentNavFragment> {

    protected static final String TAG = "VoteCommentFragmentView";

    /**
     * Built in the constructor from the root view, so it is available before any show or replace
     * call.
     */
    private VoteCommentViewHolder voteCommentViewHolder;

    /**
     * Holds the two pane containers found by id in the root view. The show methods and the shown
     * checks work on these containers, not on the child fragments.
     */
    protected class VoteCommentViewHolder extends NavFragmentViewHolder {

        protected final ViewGroup voting;
        protected final ViewGroup commenting;

        public VoteCommentViewHolder(View view) {
            super(view);
            this.voting = (ViewGroup) view.findViewById(R.id.vote);
            this.commenting = (ViewGroup) view.findViewById(R.id.comment);
        }
    }


    public VoteCommentFragmentView(VoteCommentNavFragment fragment, VoteCommentNavDoc navDoc, View rootView) {
        super(fragment, navDoc, rootView);
        voteCommentViewHolder = new VoteCommentViewHolder(getView());
        // Theming runs here rather than in setupViews, which is empty.
        themeViews();
    }

    /**
     * Empty: the holder is built and themed in the constructor, so there is nothing left to set up
     * here.
     */
    @Override
    @Deprecated
    public void setupViews() {

    }

    @Override
    public VoteCommentViewHolder getViewHolder() {
        return voteCommentViewHolder;
    }

    @Override
    protected void themeViews() {
        super.themeViews();
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        // Calls super first, then reapplies this view's own theme, so a theme change refreshes
        // both levels.
        themeViews();
    }

    /**
     * Uses the fragment's child manager, so the vote fragment lives and dies with the nav
     * fragment. Replace swaps out whatever vote fragment is already in the container.
     */
    public void replaceVoteFragment(VoteFragment voteFragment) {
        final FragmentManager fragmentManager = getFragment().getChildFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.vote, voteFragment);
        // commitAllowingStateLoss does not throw if the host's state is already saved; the change
        // may be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void addCommentFragmentIfNecessary(CommentFragment commentFragment) {
        final FragmentManager fragmentManager = getFragment().getChildFragmentManager();
        // The class simple name is used as the tag, so a comment fragment already present, such as
        // one restored after recreation, is kept and the new instance is not added.
        if (fragmentManager.findFragmentByTag(CommentFragment.class.getSimpleName()) == null) {
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.comment, commentFragment, CommentFragment.class.getSimpleName());

            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public boolean isVoteShown() {
        return voteCommentViewHolder.voting.getVisibility() == View.VISIBLE;
    }

    public boolean isCommentShown() {
        return voteCommentViewHolder.commenting.getVisibility() == View.VISIBLE;
    }

    /**
     * The comment pane is always made visible. The vote pane is hidden unless the app is in
     * dual-pane mode and the nav is fullscreen. For example, on a phone isDualPanes() is false, so
     * the voting view becomes GONE.
     */
    public void showCommentPane() {
        voteCommentViewHolder.commenting.setVisibility(View.VISIBLE);


        // in case of tablets show both panes only if nav is set to fullscreen, otherwise hide the voting view
        if (!mApp.isDualPanes() || !getNavDoc().isFullscreen()) {
            voteCommentViewHolder.voting.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of showCommentPane, with the roles swapped: voting always shows, and commenting stays
     * visible only when there are dual panes and the nav is fullscreen.
     */
    public void showVotingPane() {
        voteCommentViewHolder.voting.setVisibility(View.VISIBLE);

        // in case of tablets show both panes only if nav is set to fullscreen, otherwise hide the comment view
        if (!mApp.isDualPanes() || !getNavDoc().isFullscreen()) {
            voteCommentViewHolder.commenting.setVisibility(View.GONE);
        }
    }

}
