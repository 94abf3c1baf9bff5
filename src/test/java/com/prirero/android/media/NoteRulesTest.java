package com.prirero.android.media;

import static org.junit.Assert.assertNull;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a note rests on. */
@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest {

    /** A stored (plain) note, the sample's on the keynote, shows its text; emptied and left with back, it is deleted. */
    @Test
    public void storedNoteEmptiedAndLeftIsDeleted() throws Exception {
        PrireRoActivity activity = MediaApp.start();
        // Alex's own note, opened as plain text (the nav's rich-text feature off).
        NavApp.run("prirero://opennav?{\"_id\":\"nav_note\",\"doc_id\":\"note-p1-session-keynote\",\"features\":{}}");
        Fragment note = NavApp.awaitTop(activity, "nav_note");
        NavApp.await("note text", () -> NavApp.shows(note.getView(), "Remember to ask about the roadmap."));

        ((EditText) note.getView().findViewById(R.id.notes_edit_text)).setText("");
        activity.onBackPressed();
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
        NavApp.await("note deleted", () -> NavApp.get(db, "note-p1-session-keynote") == null);
        NavApp.await("note left", () -> activity.getSupportFragmentManager().findFragmentByTag("nav_note") == null);
        assertNull(NavApp.get(db, "note-p1-session-keynote"));
    }

    /** A note that is no longer stored (deleted on another device) is opened: its screen is left, as it has no note to show or save. */
    @Test
    public void noteThatCannotBeLoadedIsLeft() throws Exception {
        PrireRoActivity activity = MediaApp.start();
        NavApp.run("prirero://opennav?{\"_id\":\"nav_note\",\"doc_id\":\"note-gone\"}");
        NavApp.await("note left", () -> activity.getSupportFragmentManager().findFragmentByTag("nav_note") == null);
    }
}
