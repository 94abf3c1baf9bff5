/*
 * Drives the new-meeting screen end to end through its widgets. The first test fills title and
 * location, picks one suggested participant, a duration from the list, and a date and time from
 * the picker dialogs, then creates the meeting. It then polls the event database until a meeting
 * doc with the typed title appears, checks its fields, and opens the Meetings screen to see the
 * block show the time range. The second test opens the screen on a meeting id that has no stored
 * doc and expects a new toast after the delete is confirmed. Each step that posts work is followed
 * by NavApp.idle or an await before the next step reads its result.
 */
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
import com.prirero.android.PrireRoApplication;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** newmeeting_nav: participants, duration, date and time picked, the meeting stored by the sample's send script and shown in the Meetings block list. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobTest {
    @Test
    public void meetingIsCreatedAndItsBlockShowsIt() throws Exception {
        PrireRoActivity activity = MediaApp.start();
        NavApp.tapMenu(activity, "New meeting");
        NewMeetingNavUi meeting = (NewMeetingNavUi) NavApp.awaitTop(activity, "nav_newmeeting");

        ((PrireRoEditText) meeting.getView().findViewById(R.id.titleTextInput)).getEditText().setText("Roadmap talk");
        ((PrireRoEditText) meeting.getView().findViewById(R.id.locationTextInput)).getEditText().setText("Lounge");

        // A participant from the event's people (the active attendee is not offered).
        AutoCompleteTextView participants = ((PrireRoEditText) meeting.getView().findViewById(R.id.participantsAutoCompleteContainer)).getEditText();
        // The suggestions fill in asynchronously, so the adapter is polled until it has at least
        // one row before it is read.
        NavApp.await("people", () -> participants.getAdapter().getCount() > 0);
        // A throwaway ListView holding the same adapter stands in for the dropdown as the parent
        // view that onItemClick receives.
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(participants.getAdapter());
        // Index of the suggestion to choose; the loop still visits every row so that it can also
        // check that no row carries the active attendee's id p1.
        int blake = -1;
        for (int i = 0; i < participants.getAdapter().getCount(); i++) {
            Recipient r = (Recipient) participants.getAdapter().getItem(i);
            assertFalse("the active attendee is offered", "p1".equals(r.getId()));
            if (r.getToken().contains("Blake")) {
                blake = i;
            }
        }
        // The listener is called directly, with the chosen index as both position and id, as the
        // dropdown would do on a tap.
        participants.getOnItemClickListener().onItemClick(suggestions, participants.getAdapter().getView(blake, null, suggestions), blake, blake);
        NavApp.idle();
        // The chosen participant shows in the field.
        android.view.View chosen = meeting.getView().findViewById(R.id.participantsAutoCompleteContainer).findViewById(R.id.container);
        assertTrue(chosen.isShown() && NavApp.shows(chosen, "Blake"));

        // The duration from the list, then date and time.
        meeting.getView().findViewById(R.id.durationTextInput).performClick();
        NavApp.idle();
        // The duration picker is a DialogFragment found by its tag once the click's transaction
        // has run. The assertions below expect item 1 of its list to give an end 30 minutes after
        // the start.
        DialogFragment durations = (DialogFragment) NavApp.await("durations", () -> meeting.getFragmentManager().findFragmentByTag("duration_picker"));
        ((AlertDialog) durations.getDialog()).getListView().performItemClick(null, 1, 1);
        NavApp.idle();

        // Two days ahead at 10:30 with seconds and millis zeroed, so the instant is one that the
        // minute-level pickers can express exactly.
        DateTime when = DateTime.now().plusDays(2).withTime(10, 30, 0, 0);
        meeting.getView().findViewById(R.id.dateTextInput).performClick();
        NavApp.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Joda months run 1 to 12 and the platform DatePicker's run 0 to 11, so a March date is
        // passed as 2.
        date.updateDate(when.getYear(), when.getMonthOfYear() - 1, when.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NavApp.idle();
        // Confirming the date has opened the time picker, so the latest dialog is now the time
        // dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NavApp.idle();

        // The sample's send script stores the meeting as the event's meetings view reads it.
        meeting.getView().findViewById(R.id.createButton).performClick();
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
        Map<?, ?> created = NavApp.await("meeting created", () -> stored(db, "Roadmap talk"));
        assertEquals("Lounge", created.get("location"));
        // The doc stores epoch seconds, that is the picked instant's millis divided by 1000. The
        // end is 1800 seconds later, for the 30-minute duration.
        assertEquals(when.getMillis() / 1000, ((Number) created.get("start")).longValue());
        assertEquals(when.plusMinutes(30).getMillis() / 1000, ((Number) created.get("end")).longValue());
        // The active attendee's id comes first, then the chosen participant's.
        assertEquals(List.of("p1", "p2"), created.get("attendees"));

        NavApp.tapMenu(activity, "Meetings");
        Fragment blocks = NavApp.awaitTop(activity, "nav_meetings");
        try {
            // The range 10:30 - 11:00 is the picked start plus the 30-minute duration.
            NavApp.await("meeting block", () -> NavApp.shows(blocks.getView(), "Roadmap talk") && NavApp.shows(blocks.getView(), "10:30 - 11:00"));
        } finally {
            // The block's texts are printed whether the wait passes or fails, showing what was on
            // screen.
            System.out.println("meeting block texts: " + NavApp.texts(blocks.getView()));
        }
    }

    /** A meeting that is no longer stored is deleted: the send script fails and the user is told. */
    @Test
    public void failedDeleteIsShown() throws Exception {
        PrireRoActivity activity = MediaApp.start();
        NavApp.run("prirero://opennav?{\"_id\":\"nav_newmeeting\",\"meeting_data\":{\"id\":\"meeting-gone\",\"title\":\"Old talk\",\"duration\":{\"duration\":30}}}");
        NewMeetingNavUi meeting = (NewMeetingNavUi) NavApp.awaitTop(activity, "nav_newmeeting");
        // Counted before the delete, so only a toast shown afterwards satisfies the wait.
        int toasts = ShadowToast.shownToastCount();
        meeting.getView().findViewById(R.id.deleteButton).performClick();
        NavApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait passes once any toast beyond the earlier count has been shown.
        NavApp.await("delete failure shown", () -> ShadowToast.shownToastCount() > toasts);
    }

    /** The meeting doc of that title in the event database, or null. */
    private static Map<?, ?> stored(PrireRoDatabase db, String title) {
        try {
            // Scans every document, because the test does not know the created meeting's id.
            com.couchbase.lite.QueryEnumerator rows = db.getDatabase().createAllDocumentsQuery().run();
            while (rows.hasNext()) {
                Map<String, Object> doc = rows.next().getDocument().getProperties();
                if (doc != null && "meeting".equals(doc.get("fp_type")) && title.equals(doc.get("title"))) {
                    return doc;
                }
            }
            // Null means the doc is not stored yet, which keeps the await polling.
            return null;
        } catch (Exception e) {
            // Wrapping query failures lets stored run inside the await lambda, which cannot throw
            // checked exceptions, while still failing the test.
            throw new AssertionError(e);
        }
    }
}
