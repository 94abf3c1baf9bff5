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

    /** A stored (plain) note shows its text; emptied and left with back, it is deleted. */
    @Test
    public void storedNoteEmptiedAndLeftIsDeleted() throws Exception {
        PrireRoActivity activity = MediaApp.start(
                MediaApp.doc("_id", "i13-note-old", "fp_type", "note", "parent_doc_id", "session-keynote", "content", "Bring the slides"),
                MediaApp.doc("_id", "nav_note_i13", "fp_type", "nav", "navtype", "note_nav", "title", "Note", "doc_id", "i13-note-old",
                        "actions", MediaApp.doc("parent", MediaApp.doc("path", "sample/note_parent"))));
        MediaApp.withScript("unused", "function (ctx, params, callback) { callback(null, true); }");
        NavApp.run("prirero://opennav?{\"_id\":\"nav_note_i13\"}");
        Fragment note = NavApp.awaitTop(activity, "nav_note_i13");
        NavApp.await("note text", () -> NavApp.shows(note.getView(), "Bring the slides"));

        ((EditText) note.getView().findViewById(R.id.notes_edit_text)).setText("");
        activity.onBackPressed();
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
        NavApp.await("note deleted", () -> NavApp.get(db, "i13-note-old") == null);
        NavApp.await("note left", () -> activity.getSupportFragmentManager().findFragmentByTag("nav_note_i13") == null);
        assertNull(NavApp.get(db, "i13-note-old"));
    }
}
