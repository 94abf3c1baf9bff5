/*
 * Tests the note screen through its views. Text is typed, an image arrives as the result of a
 * faked document-picker activity, and leaving the screen saves the note, which the test then finds
 * in the event database by its typed text. The saved id reopens the note, which must show both
 * elements, and onNoteRemoveConfirmed must then remove it from the database. The second test
 * stores a note whose last element is an image, empties and refills the field below it, and checks
 * that the new text reaches the stored note_elements after leaving. savedNote and find return null
 * until their target exists, so they serve as the polling conditions for the awaits.
 */
package com.prirero.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.notes.NoteNavUi;
import com.prirero.android.notes.model.NoteDocument;
import com.prirero.android.notes.ui.NoteImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** note_nav (the sample's, from the menu): the attendee's own rich note with text and an image is written, saved to the event database, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobTest {

    @Test
    public void noteWithTextAndImageIsSavedOpenedAndDeleted() throws Exception {
        PrireRoActivity activity = MediaApp.start();
        NavApp.tapMenu(activity, "Note");
        Fragment note = NavApp.awaitTop(activity, "nav_note");
        assertTrue(note instanceof NoteNavUi);

        EditText text = note.getView().findViewById(R.id.notes_edit_text_bottom);
        // Focus and a caret at the end of the text set where the editor stands when the image is
        // added; the saved order expected below is the text first and the image second.
        text.requestFocus();
        text.setText("Ask about the roadmap");
        text.setSelection(text.length());

        // The gallery pick: the picker's answer comes back as the activity's result.
        File image = new File(activity.getCacheDir(), "note-photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 8 by 8 PNG is written so the returned file URI points at a decodable image;
            // PNG is lossless, so the quality argument of 100 has no effect.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "com.example.picker";
        picker.activityInfo.name = "Picker";
        // Registering an activity for the open-document intent means a lookup for that intent
        // finds one under Robolectric, so the gallery tap has a picker to start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, picker);
        note.getView().findViewById(R.id.ivGallery).performClick();
        NavApp.idle();
        ShadowActivity shadow = shadowOf(activity);
        // The shadow records the started-for-result intent without running anything; receiveResult
        // then delivers the file URI back through the activity's result path.
        ShadowActivity.IntentForResult started = NavApp.await("picker started", shadow::getNextStartedActivityForResult);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        NavApp.idle();
        // find returns null until a NoteImageView is a direct child of the notes layout, which
        // keeps the wait polling.
        NavApp.await("image shown", () -> find(note, NoteImageView.class));

        // Leaving the screen saves the note.
        activity.getSupportFragmentManager().popBackStackImmediate();
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
        // Polled because the save may complete after popBackStackImmediate returns.
        Map<String, Object> saved = NavApp.await("note saved", () -> savedNote(db));
        assertEquals("session-keynote", saved.get("parent_doc_id"));
        List<Map<String, Object>> elements = (List<Map<String, Object>>) saved.get("note_elements");
        // Element 0 holds the typed text; it is trimmed before the comparison, so surrounding
        // whitespace in the stored text does not matter.
        assertEquals("Ask about the roadmap", ((String) elements.get(0).get("text")).trim());
        // Element 1 holds the image as the file URI string that came back from the picker.
        assertEquals(Uri.fromFile(image).toString(), elements.get(1).get("url"));

        // A note of the attendee's own, not Alex's note of the sample.
        String id = (String) saved.get("_id");
        assertNotEquals("note-p1-session-keynote", id);

        // Opened again, it shows both; deleting it takes it out of the database.
        NavApp.run("prirero://opennav?{\"_id\":\"nav_note\",\"doc_id\":\"" + id + "\"}");
        Fragment reopened = NavApp.awaitTop(activity, "nav_note");
        NavApp.await("note text", () -> NavApp.shows(reopened.getView(), "Ask about the roadmap"));
        assertNotNull(NavApp.await("note image", () -> find(reopened, NoteImageView.class)));
        ((NoteNavUi) reopened).onNoteRemoveConfirmed();
        // The confirmation callback is called directly, skipping its dialog; the wait ends once
        // savedNote finds no note with the typed text.
        NavApp.await("note deleted", () -> savedNote(db) == null);
    }

    /** A stored note that ends with an image: the field below it is emptied, and what is then typed below the image is saved. */
    @Test
    public void textTypedBelowTheLastImageIsSaved() throws Exception {
        PrireRoActivity activity = MediaApp.start();
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
        // nanoTime makes the id unique, so it cannot collide with a doc already in the database.
        String id = "note-image-last-" + System.nanoTime();
        Map<String, Object> doc = new HashMap<>();
        doc.put("_id", id);
        doc.put("fp_type", NoteDocument.FP_TYPE);
        doc.put("parent_doc_id", "session-keynote");
        // The last element is an image with text before it, which is the layout this test covers.
        doc.put("note_elements", List.of(Map.of("type", "text", "text", "Slides"), Map.of("type", "image", "url", "file:///sdcard/slide.png", "timestamp", 1)));
        db.create(doc);

        NavApp.run("prirero://opennav?{\"_id\":\"nav_note\",\"doc_id\":\"" + id + "\"}");
        Fragment note = NavApp.awaitTop(activity, "nav_note");
        // Looked up by id once the loaded elements are laid out; the field below the last image
        // carries the bottom field's id.
        EditText below = NavApp.await("field below the image", () -> (EditText) note.getView().findViewById(R.id.notes_edit_text_bottom));
        // Typing and then clearing gives an empty-field edit; afterwards the field is looked up
        // again rather than reusing this reference.
        below.setText("x");
        below.setText("");
        EditText again = NavApp.await("new field below the image", () -> (EditText) note.getView().findViewById(R.id.notes_edit_text_bottom));
        again.setText("Later");

        activity.getSupportFragmentManager().popBackStackImmediate();
        // NavApp.get reads the doc by id, and String.valueOf flattens the element list so the
        // contains check finds the text in any element.
        NavApp.await("text saved", () -> String.valueOf(NavApp.get(db, id).get("note_elements")).contains("Later"));
    }

    /**
     * Returns the first note doc whose elements hold the typed sentence, or null, so one await
     * polls until the save lands and another ends once the doc is deleted.
     */
    private static Map<String, Object> savedNote(PrireRoDatabase db) {
        try {
            com.couchbase.lite.QueryEnumerator rows = db.getDatabase().createAllDocumentsQuery().run();
            while (rows.hasNext()) {
                Map<String, Object> doc = rows.next().getDocument().getProperties();
                // The note this job typed (the sample event holds another note on the same session).
                if (doc != null && NoteDocument.FP_TYPE.equals(doc.get("fp_type")) && String.valueOf(doc.get("note_elements")).contains("Ask about the roadmap")) {
                    return doc;
                }
            }
        } catch (Exception e) {
            // Query failures become AssertionErrors so the method fits the await lambdas, which
            // cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        return null;
    }

    /**
     * Checks only the direct children of notesLayout, not nested views, and returns the first
     * instance of type, or null.
     */
    private static <T> T find(Fragment f, Class<T> type) {
        android.view.ViewGroup layout = f.getView().findViewById(R.id.notesLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                return type.cast(layout.getChildAt(i));
            }
        }
        return null;
    }
}
