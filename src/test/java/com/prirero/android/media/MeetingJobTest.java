package com.prirero.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.meeting.newmeeting.NewMeetingNavUi;
import com.prirero.android.models.Recipient;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.ui.views.PrireRoEditText;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** newmeeting_nav: participants, duration, date and time picked, the meeting created by the send script and shown in a meeting block. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobTest {
    static final String L = "'layout':{'height':'single','width':'full'}";

    @Test
    public void meetingIsCreatedAndItsBlockShowsIt() throws Exception {
        PrireRoActivity activity = MediaApp.start(
                NavApp.doc("{'_id':'nav_meetings_i13','fp_type':'nav','navtype':'blocks_nav','title':'Meetings',"
                        + "'ds':{'type':'javascript','source':{'path':'i13/meetings'}}}"));
        PrireRoDatabase db = MediaApp.withScript("send", "function (ctx, params, callback) {"
                + " ctx.event.db.insert({_id: 'i13-meeting', fp_type: 'meeting', title: params.title, location: params.location,"
                + " participants: params.participants, start_time: params.start_ts, duration: params.duration},"
                + " function (err) { callback(err, true); }); }");
        // The meetings nav's blocks come from a script over the event's meetings.
        MediaApp.withScript("meetings", "function (ctx, params, callback) { ctx.event.db.get('i13-meeting', function (err, m) {"
                + " if (err) { return callback(err); } callback(null, [{block_type: 'block_meeting', id: m._id, layout: {height: 'single', width: 'full'},"
                + " data: {content: {title: m.title, location: m.location, duration: m.duration, start_time: m.start_time,"
                + " end_time: m.start_time + m.duration * 60, timestamp: 1, status: 'yes', participants: []}}}]); }); }");
        // The sample's new meeting nav (participants and durations from the sample event), sending with the script above.
        NavApp.run("prirero://opennav?{\"_id\":\"nav_newmeeting\",\"actions\":{\"send_button\":{\"path\":\"i13/send\"}}}");
        NewMeetingNavUi meeting = (NewMeetingNavUi) NavApp.awaitTop(activity, "nav_newmeeting");

        ((PrireRoEditText) meeting.getView().findViewById(R.id.titleTextInput)).getEditText().setText("Roadmap talk");
        ((PrireRoEditText) meeting.getView().findViewById(R.id.locationTextInput)).getEditText().setText("Lounge");

        // A participant from the event's people (the active attendee is not offered).
        AutoCompleteTextView participants = ((PrireRoEditText) meeting.getView().findViewById(R.id.participantsAutoCompleteContainer)).getEditText();
        NavApp.await("people", () -> participants.getAdapter().getCount() > 0);
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(participants.getAdapter());
        int blake = -1;
        for (int i = 0; i < participants.getAdapter().getCount(); i++) {
            Recipient r = (Recipient) participants.getAdapter().getItem(i);
            assertFalse("the active attendee is offered", "p1".equals(r.getId()));
            if (r.getToken().contains("Blake")) {
                blake = i;
            }
        }
        participants.getOnItemClickListener().onItemClick(suggestions, participants.getAdapter().getView(blake, null, suggestions), blake, blake);
        NavApp.idle();
        // The chosen participant shows in the field.
        android.view.View chosen = meeting.getView().findViewById(R.id.participantsAutoCompleteContainer).findViewById(R.id.container);
        assertTrue(chosen.isShown() && NavApp.shows(chosen, "Blake"));

        // The duration from the list, then date and time.
        meeting.getView().findViewById(R.id.durationTextInput).performClick();
        NavApp.idle();
        DialogFragment durations = (DialogFragment) NavApp.await("durations", () -> meeting.getFragmentManager().findFragmentByTag("duration_picker"));
        ((AlertDialog) durations.getDialog()).getListView().performItemClick(null, 1, 1);
        NavApp.idle();

        DateTime when = DateTime.now().plusDays(2).withTime(10, 30, 0, 0);
        meeting.getView().findViewById(R.id.dateTextInput).performClick();
        NavApp.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.getYear(), when.getMonthOfYear() - 1, when.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NavApp.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NavApp.idle();

        meeting.getView().findViewById(R.id.createButton).performClick();
        Map<?, ?> created = NavApp.await("meeting created", () -> NavApp.get(db, "i13-meeting"));
        assertEquals("Roadmap talk", created.get("title"));
        assertEquals("Lounge", created.get("location"));
        assertEquals(30, ((Number) created.get("duration")).intValue());
        assertEquals(when.getMillis() / 1000, ((Number) created.get("start_time")).longValue());
        assertEquals(List.of("p2"), created.get("participants"));

        NavApp.run("prirero://opennav?{\"_id\":\"nav_meetings_i13\"}");
        Fragment blocks = NavApp.awaitTop(activity, "nav_meetings_i13");
        try {
            NavApp.await("meeting block", () -> NavApp.shows(blocks.getView(), "Roadmap talk") && NavApp.shows(blocks.getView(), "10:30 - 11:00"));
        } finally {
            System.out.println("i13 meeting block texts: " + NavApp.texts(blocks.getView()));
        }
    }
}
