/*
 * Starts the app on a new-message nav and checks how recipients are chosen in two setups. In the
 * first, the audience comes from the persons view: it must leave out the sender, and picking a
 * suggestion adds a chip before sending writes a mail doc. In the second, search_on_demand makes
 * the field start empty and fill from the node's people search as the user types.
 */
package com.prirero.android.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The new message job, from the app's start: a recipient picked from the audience, the message sent. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageJobsTest {

    @Test
    public void recipientPickedFromTheAudienceAndMessageSent() throws Exception {
        PrireRoActivity activity = NavApp.start(SessionsApp.newMessageNav());
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_newmsg\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_newmsg");
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
        try {
            AutoCompleteTextView to = SessionsApp.all(f.getView().findViewById(R.id.autocompleteContainer), AutoCompleteTextView.class).get(0);
            // The field counts as ready only when it is enabled and its adapter holds suggestions.
            SessionsApp.await("audience", () -> to.isEnabled() && to.getAdapter() != null && to.getAdapter().getCount() > 0);
            // The audience (without the sender) offered in the dropdown; Blake's suggestion picked.
            int blake = -1;
            // Every suggestion is checked to exclude the sender. The last item containing "Blake"
            // sets the position to pick.
            for (int i = 0; i < to.getAdapter().getCount(); i++) {
                assertFalse(String.valueOf(to.getAdapter().getItem(i)).contains("Alex"));
                if (String.valueOf(to.getAdapter().getItem(i)).contains("Blake")) {
                    blake = i;
                }
            }
            ListView dropDown = new ListView(activity);
            dropDown.setAdapter(to.getAdapter());
            // The pick is made through a list bound to the field's adapter, with blake as both
            // position and row id.
            to.getOnItemClickListener().onItemClick(dropDown, null, blake, blake);
            SessionsApp.await("recipient chip", () -> NavApp.shows(f.getView(), "Blake Example"));

            ((EditText) f.getView().findViewById(R.id.action_edit_text).findViewById(R.id.edit_text)).setText("Welcome to the event");
            f.getView().findViewById(R.id.button).performClick();
            Map<String, Object> sent = SessionsApp.await("message written",
                    () -> SessionsApp.findDoc(db, "mail", "body", "Welcome to the event"));
            // A message that starts a new thread is written with previous_message_id "root".
            assertEquals("root", sent.get("previous_message_id"));
            // Participants are keyed by pid, which the mapping takes from the person's _id, and
            // each is mapped to the rendered name.
            assertEquals("Blake Example", ((Map<?, ?>) sent.get("participants")).get("p2"));
        } finally {
            SessionsApp.dump(f.getView());
        }
    }

    /** With search_on_demand, the recipients typed are searched on the node (its people search) and picked from its answer. */
    @Test
    public void recipientsSearchedOnTheServer() throws Exception {
        Map<String, Object> nav = SessionsApp.newMessageNav();
        // A new id keeps this nav separate from the plain nav_newmsg.
        nav.put("_id", "nav_newmsg_search");
        nav.put("search_on_demand", true);
        // The query q is filled from {{search_text}}, so the node is only asked once text has been
        // typed.
        nav.put("ds", SessionsApp.map("type", "url", "url", "{{cloudinstanceurl}}/api/v1/eid/{{eid}}/search/persons",
                "params", SessionsApp.map("q", "{{search_text}}")));
        PrireRoActivity activity = NavApp.start(nav);
        NavApp.useNodeAuthKey();
        NavApp.showHome(activity, "nav_home1");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_newmsg_search\"}");
        Fragment f = NavApp.awaitTop(activity, "nav_newmsg_search");
        AutoCompleteTextView to = SessionsApp.all(f.getView().findViewById(R.id.autocompleteContainer), AutoCompleteTextView.class).get(0);
        // With search_on_demand, nothing is loaded until the user types.
        assertEquals(0, to.getAdapter().getCount());
        to.setText("blake");
        // Typing "blake" should make the node return exactly one person, which is then picked at
        // position 0.
        SessionsApp.await("people found on the node", () -> to.isEnabled() && to.getAdapter().getCount() == 1);
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter(to.getAdapter());
        to.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        SessionsApp.await("recipient chip", () -> NavApp.shows(f.getView(), "Blake Example"));
    }
}
