package com.prirero.android.sessions;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The conversation job, from the app's start: messages shown and marked read, a message sent. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {

    @Test
    public void conversationShowsMarksReadAndSends() throws Exception {
        PrireRoActivity activity = NavApp.start(SessionsApp.designDoc(), SessionsApp.conversationNav(null),
                SessionsApp.blakesMessage("blake-1", "Hello from Blake", 1798790400L));
        NavApp.showHome(activity, "nav_home1");
        NavApp.run(SessionsApp.OPEN_CONV);
        Fragment f = NavApp.awaitTop(activity, "nav_conv");
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
        try {
            SessionsApp.await("message", () -> NavApp.shows(f.getView(), "Hello from Blake"));
            // Shown unread: a mail_status doc marks it read.
            SessionsApp.await("read mark", () -> SessionsApp.findDoc(db, "mail_status", "parent_mail", "blake-1"));

            EditText input = f.getView().findViewById(R.id.edit_text);
            input.setText("Hi Blake, see you there");
            f.getView().findViewById(R.id.button).performClick();
            SessionsApp.await("sent message shown", () -> NavApp.shows(f.getView(), "Hi Blake, see you there"));
            Map<String, Object> sent = SessionsApp.await("sent message written",
                    () -> SessionsApp.findDoc(db, "mail", "body", "Hi Blake, see you there"));
            assertEquals("conv", sent.get("conversation_id"));
            assertEquals("p1", sent.get("fp_owner"));

            // A mail doc that arrives in the event database (as replication brings it) appears: the
            // changes feed, as SyncFragment starts it, tells the screen.
            ServiceManager.getInstance().startChangesFeed();
            // in the event database (as replication brings it) appears.
            db.create(SessionsApp.blakesMessage("blake-2", "Are you coming?", 1798790500L));
            SessionsApp.await("incoming message", () -> NavApp.shows(f.getView(), "Are you coming?"));

            // The sample's chat shows its message's time as a reader reads it.
            NavApp.run("prirero://opennav?{\"_id\":\"nav_conversation\",\"_ds_ctx\":{\"conversation_id\":\"conv-1\","
                    + "\"participants\":{\"p1\":\"Alex Sample\",\"p2\":\"Blake Example\"}}}");
            android.view.View sample = NavApp.awaitTop(activity, "nav_conversation").getView();
            SessionsApp.await("the sample's message", () -> NavApp.shows(sample, "see you at the keynote") && NavApp.shows(sample, "Fri 1 Jan 09:00"));
        } finally {
            SessionsApp.dump(f.getView());
        }
    }
}
