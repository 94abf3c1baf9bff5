/*
 * Drives a conversation's details screen through four admin actions and checks that each one runs
 * its app script with the conversation's id. Two JavaScript scripts are loaded into the event's
 * app scripts, and each writes a marker doc into the event database. The test opens the
 * conversation, then its details, then renames, adds, kicks and leaves in that order. After each
 * action it polls the event database for the matching marker doc.
 */
package com.prirero.android.sessions;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.ui.views.ConversationDetailsFragmentView;
import com.prirero.android.ui.views.PrireRoConversationPersonLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

/** The conversation's details: rename, add, kick and leave go to their scripts with the conversation's id. */
@RunWith(RobolectricTestRunner.class)
public class ConversationDetailsTest {

    /** Each script call writes a doc <what>-<conversation id>. */
    private static final String INTERACTIONS = "function (ctx, params, callback) {"
            + " var what = params.leave_conversation ? 'leave' : params.add_participant ? 'add' : params.kick_participant ? 'kick' : 'other';"
            + " ctx.event.db.insert({_id: what + '-' + params.conversation_id, pax: String(params.kick_participant)}, function (err) { callback(err, true); }); }";
    /**
     * Only chat_name is kept. It is passed through String(), so a missing name would still produce
     * a doc and the test would fail on the value, not by timing out.
     */
    private static final String RENAME = "function (ctx, params, callback) {"
            + " ctx.event.db.insert({_id: 'rename-' + params.conversation_id, chat_name: String(params.chat_name)}, function (err) { callback(err, true); }); }";

    @Test
    public void detailsRenameAddKickAndLeaveRunTheirScripts() throws Exception {
        // Both paths name the group "sessions" that loadScripts fills, followed by the script keys
        // "interactions" and "rename".
        Map<String, Object> actions = SessionsApp.map(
                "participant_interactions", SessionsApp.map("path", "sessions/interactions"),
                "rename_chatroom", SessionsApp.map("path", "sessions/rename"));
        Map<String, Object> nav = SessionsApp.conversationNav(actions);
        // p1 is made the admin, which is the condition the kick step checks: there is an overflow
        // menu on every row except the admin's own.
        nav.put("admins", SessionsApp.list("p1"));
        // The members are given inline as an enum, so the details list shows p1 and p2 without
        // reading any database.
        nav.put("details", SessionsApp.map("_id", "nav_conv_details", "ds", SessionsApp.map("type", "enum", "source", SessionsApp.map(
                "participants", SessionsApp.list(SessionsApp.map("id", "p1", "full_name", "Alex Sample"),
                        SessionsApp.map("id", "p2", "full_name", "Blake Example"))))));
        String name = "{{fname}} {{lname}}";
        // The people who can be added come from the persons view. The same name template serves as
        // search text, chip token and label.
        nav.put("participants_list", SessionsApp.map("_id", "nav_conv_people",
                "ds", SessionsApp.map("type", "couch", "source", SessionsApp.map("design_doc", "sample", "view", "persons")),
                "render", SessionsApp.map("mapping", SessionsApp.map("pid", "{{_id}}", "search", name, "token", name, "name", name))));
        PrireRoActivity activity = NavApp.start(SessionsApp.designDoc(), nav);
        // This runs after start, because loadScripts reads the device database of the active
        // event.
        SessionsApp.loadScripts(SessionsApp.map("interactions", INTERACTIONS, "rename", RENAME));
        // The scripts' ctx.event.db.insert writes land here, which is where doc() looks for the
        // marker docs.
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
        NavApp.showHome(activity, "nav_home1");
        NavApp.run(SessionsApp.OPEN_CONV);
        NavApp.awaitTop(activity, "nav_conv");

        // The details action of the conversation's toolbar.
        activity.getMainToolbar().getMenu().getItem(0).getActionView().performClick();
        Fragment details = NavApp.awaitTop(activity, "ConversationDetails");
        // Blake's name appearing shows that the enum members have been rendered, so the later row
        // loop has rows to inspect.
        SessionsApp.await("members", () -> NavApp.shows(details.getView(), "Blake Example"));

        // Rename: the new name goes to the rename script with the save action.
        EditText rename = SessionsApp.all(details.getView().findViewById(R.id.rename), EditText.class).get(0);
        rename.setText("Chat renamed");
        // On the details screen, toolbar item 0 is the save action, so this click sends the edited
        // name.
        activity.getMainToolbar().getMenu().getItem(0).getActionView().performClick();
        // OPEN_CONV gives conversation_id "conv", so the rename script writes rename-conv.
        Map<?, ?> renamed = SessionsApp.await("rename script", () -> doc(db, "rename-conv"));
        org.junit.Assert.assertEquals("Chat renamed", renamed.get("chat_name"));

        // Add: a person of the audience (not yet a member) picked in the suggestions.
        AutoCompleteTextView add = SessionsApp.all(details.getView().findViewById(R.id.addParticipant), AutoCompleteTextView.class).get(0);
        // The suggestions load from the persons view asynchronously, so the test waits until there
        // is at least one.
        SessionsApp.await("audience", () -> add.getAdapter() != null && add.getAdapter().getCount() > 0);
        ListView dropDown = new ListView(activity);
        // The click listener receives a parent backed by the field's own adapter, so position 0
        // picks the first suggestion without the dropdown being shown.
        dropDown.setAdapter(add.getAdapter());
        add.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        SessionsApp.await("add script", () -> doc(db, "add-conv"));

        // Kick: the admin's menu on another member's row (none on the admin's own row).
        for (PrireRoConversationPersonLayout row : SessionsApp.all(details.getView(), PrireRoConversationPersonLayout.class)) {
            boolean own = NavApp.shows(row, "Alex Sample");
            // The admin's own row has no listener on its overflow, and every other member's row
            // has one.
            org.junit.Assert.assertEquals(!own, row.getOverflowView().hasOnClickListeners());
            if (!own) {
                row.getOverflowView().performClick();
            }
        }
        // The latest popup belongs to the last non-admin row that was clicked. Its kick item is
        // fired directly by id.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(ConversationDetailsFragmentView.MENU_KICK_ID, 0);
        Map<?, ?> kicked = SessionsApp.await("kick script", () -> doc(db, "kick-conv"));
        // A contains check is used, so pax matches whether the script received the id itself or a
        // value whose string form includes p2.
        org.junit.Assert.assertTrue(String.valueOf(kicked.get("pax")).contains("p2"));

        // Leave: confirmed in the alert.
        details.getView().findViewById(R.id.leave).performClick();
        // Idling lets the confirmation dialog be built before it is fetched.
        NavApp.idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(SessionsApp.await("leave script", () -> doc(db, "leave-conv")));
    }

    /**
     * If the doc is missing, the lookup exception is swallowed and null is returned, so a polling
     * supplier keeps waiting instead of failing.
     */
    private static Map<?, ?> doc(PrireRoDatabase db, String id) {
        try {
            return db.get(Map.class, id);
        } catch (Exception missing) {
            return null;
        }
    }
}
