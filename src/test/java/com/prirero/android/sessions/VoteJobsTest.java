package com.prirero.android.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The vote and comment job, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class VoteJobsTest {

    /**
     * Tapping "Good" must leave a ballot document on the node, looked up by the fixed id
     * `votingballot-is-keynote-p1`, whose `castvalue` is 2.
     */
    @Test
    public void voteIsPostedToTheNode() throws Exception {
        PrireRoActivity activity = NavApp.start();
        // Later node reads are made with this key.
        String key = NavApp.useNodeAuthKey();
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_votecomment\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_votecomment");
        try {
            SessionsApp.await("vote", () -> NavApp.shows(f.getView(), "Good"));
            NavApp.find(f.getView(), "Good").performClick();
            // The node read can throw a checked exception, which the lambda rethrows unchecked as
            // an `AssertionError`; a document that exists but holds another `castvalue` counts as
            // not yet there.
            Map<String, Object> ballot = SessionsApp.await("ballot on the node", () -> {
                try {
                    Map<String, Object> doc = SessionsApp.nodeDoc(key, "votingballot-is-keynote-p1");
                    // `Integer.valueOf(2).equals` also checks the type: a `castvalue` parsed as a
                    // `Long` 2 or a `Double` 2.0 would not match.
                    return doc != null && Integer.valueOf(2).equals(doc.get("castvalue")) ? doc : null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            assertEquals("is-keynote", ballot.get("interactivesessionid"));
        } finally {
            SessionsApp.dump(f.getView());
        }
    }

    @Test
    public void commentGoesToTheNodeAnonymouslyToTheChosenReplier() throws Exception {
        // This screen comes from the vote nav and interactive session that are passed in, and its
        // id is `is-vote`.
        PrireRoActivity activity = NavApp.start(SessionsApp.voteNav(), SessionsApp.interactiveSession());
        String key = NavApp.useNodeAuthKey();
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_vote\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_vote");
        try {
            SessionsApp.await("vote", () -> NavApp.shows(f.getView(), "Was it useful?"));
            // The bar's text action reads as its title does.
            assertTrue(NavApp.readable(SessionsApp.await("bar action", () -> NavApp.label(activity.getMainToolbar(), "Questions"))));
            // Switching from the vote pane to the comment pane is what makes `R.id.comment`
            // visible.
            activity.getMainToolbar().getMenu().performIdentifierAction(R.id.menu_switch_vote_comment, 0);
            SessionsApp.await("comment pane", () -> f.getView().findViewById(R.id.comment).getVisibility() == View.VISIBLE);

            // The replier: picked from the replier source's rows.
            SessionsApp.await("replier picker", () -> f.getView().findViewById(R.id.replier_container).hasOnClickListeners());
            // The replier row is tapped only once it has a click listener, which is when the
            // picker can open.
            f.getView().findViewById(R.id.replier_container).performClick();
            // Idling lets the dialog be shown before `getLatestDialog` reads it.
            NavApp.idle();
            AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Position 0 picks the first row of the replier source; a null view is enough for the
            // list's item click. That row is expected to show "Blake Example" and to carry pid
            // `p2`.
            picker.getListView().performItemClick(null, 0, 0);
            SessionsApp.await("replier chosen", () -> NavApp.shows(f.getView().findViewById(R.id.replier_container), "Blake Example"));

            ((EditText) f.getView().findViewById(R.id.edit_question)).setText("What comes next?");
            ((CompoundButton) f.getView().findViewById(R.id.toggle_anonymous)).setChecked(true);
            f.getView().findViewById(R.id.button_send_question).performClick();
            // The entry is found by its type `cloudentry` and its `comment` text, not by an id.
            Map<String, Object> entry = SessionsApp.await("question on the node", () -> {
                try {
                    return SessionsApp.nodeDocWith(key, "cloudentry", "comment", "What comes next?");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            assertEquals("is-vote", entry.get("interactivesessionid"));
            assertEquals(Boolean.TRUE, entry.get("is_anonymous"));
            // `replier` is stored as a nested map, so its `pid` is read from the inner map.
            assertEquals("p2", ((Map<?, ?>) entry.get("replier")).get("pid"));
        } finally {
            SessionsApp.dump(f.getView());
        }
    }

    /** Live slides in voting mode open the vote screen, which then follows the slide session's question on the node. */
    @Test
    public void voteScreenFollowsTheLivePollOnTheNode() throws Exception {
        // Only the live slides are opened; the vote screen appears because the poll document below
        // is in polling mode.
        PrireRoActivity activity = NavApp.start(SessionsApp.liveSlidesNav(), SessionsApp.interactiveSession());
        String key = NavApp.useNodeAuthKey();
        // Two question documents of type `interactivesession`, each with a vote title and a single
        // value 1 labelled "Yes".
        for (String[] q : new String[][] {{"question-a", "First question?"}, {"question-b", "Next question?"}}) {
            SessionsApp.putNodeDoc(key, SessionsApp.map("_id", q[0], "fp_type", "interactivesession",
                    "vote", SessionsApp.map("title", q[1], "values", SessionsApp.list(SessionsApp.map("value", 1, "label", "Yes")))));
        }
        // The poll points at `question-a` before the slides open, so the first screen shows "First
        // question?".
        SessionsApp.putNodeDoc(key, poll("polling", "question-a"));
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_live_slides\"}");
        // The vote screen is looked up by its tag, since it is the slides that open it.
        Fragment f = SessionsApp.await("vote screen", () -> activity.getSupportFragmentManager().findFragmentByTag("nav_vote"));
        try {
            SessionsApp.await("first question", () -> NavApp.shows(f.getView(), "First question?"));
            // Pointing the same poll document at `question-b` should change the screen in place to
            // "Next question?".
            SessionsApp.putNodeDoc(key, poll("polling", "question-b"));
            SessionsApp.await("next question", () -> NavApp.shows(f.getView(), "Next question?"));
            // Back to the slides: the vote screen leaves.
            SessionsApp.putNodeDoc(key, poll("slide", null));
            // Mode `slide` with a null question removes the screen, which `isAdded` then reports
            // as false.
            SessionsApp.await("vote screen gone", () -> !f.isAdded());
        } finally {
            SessionsApp.dump(f.getView());
            NavApp.finish(); // the slides poll until they stop
        }
    }

    /**
     * Every call builds a document with the same `_id` and slide index 1, so each write changes
     * one slide-session document. A null question gives a `polling` map whose `question_id` is
     * null.
     */
    private static Map<String, Object> poll(String mode, String question) {
        return SessionsApp.map("_id", "slidesession-live-session", "mode", mode, "slideindex", 1, "polling", SessionsApp.map("question_id", question));
    }
}
