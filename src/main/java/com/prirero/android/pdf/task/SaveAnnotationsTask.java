/*
 * Converts the viewer's highlight and note annotations into the app's stored models and writes
 * them into an annotations document in the active event's database. The constructor copies the
 * list, so later adds or removes by the caller do not change what is saved. doInBackground sorts
 * the annotations by type, converts their coordinates with each page's height, replaces both
 * stored lists, and then creates or updates the document depending on its revision. A successful
 * save or a failure is only logged.
 */
package com.prirero.android.pdf.task;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.pdf.AnnotationsDocument;
import com.prirero.android.models.pdf.TextAnnotation;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the PDF annotations of a document (highlights and notes) in its annotations document in
 * the event database, replacing the annotations stored before. A new document is created, an
 * existing one (with a revision) updated.
 */
public class SaveAnnotationsTask extends AsyncTask<AnnotationsDocument, Void, AnnotationsDocument> {

    private static final String TAG = "SaveAnnotationsTask";

    /**
     * A shallow copy taken at construction; the annotation objects themselves are still shared
     * with the caller.
     */
    private final List<Annotation> annotations;

    public SaveAnnotationsTask(@NonNull List<Annotation> annotations) {
        this.annotations = new ArrayList<>(annotations);
    }

    @Override
    protected AnnotationsDocument doInBackground(AnnotationsDocument... documents) throws Exception {
        // Only the first argument is used.
        AnnotationsDocument document = documents[0];
        if (document == null) {
            throw new IllegalStateException("No annotations document to save into");
        }
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        if (event == null || event.getEventDatabase() == null) {
            throw new IllegalStateException("No active event database to save annotations to");
        }

        List<com.prirero.android.models.pdf.HighlightAnnotation> highlights = new ArrayList<>();
        List<TextAnnotation> texts = new ArrayList<>();
        // Annotations that are neither highlights nor notes are dropped, and because both lists
        // are replaced whole, they are not in the saved document.
        for (Annotation annotation : annotations) {
            if (annotation instanceof HighlightAnnotation) {
                HighlightAnnotation source = (HighlightAnnotation) annotation;
                com.prirero.android.models.pdf.HighlightAnnotation stored = new com.prirero.android.models.pdf.HighlightAnnotation();
                // The page height is needed because stored y values are measured from the opposite
                // edge of the page.
                float pageHeight = source.getPageHeight();
                stored.setPage(source.getPageIndex());
                stored.setSelectionPoints(toDbRects(source.getRects(), pageHeight));
                stored.setSelectableOnClickArea(toDbRect(source.getBoundingBox(), pageHeight));
                stored.setHighlightedText(source.getContents());
                // A colour of 0 is not written, so the stored model's colour is left as this code
                // found it.
                if (source.getColor() != 0) {
                    stored.setAndroidHighlightColor(source.getColor());
                }
                highlights.add(stored);
            } else if (annotation instanceof NoteAnnotation) {
                NoteAnnotation source = (NoteAnnotation) annotation;
                // Only the top-left corner of the note's box is stored; ShowAnnotationsTask
                // rebuilds a box of fixed size from it.
                RectF box = source.getBoundingBox();
                TextAnnotation stored = new TextAnnotation();
                stored.setPage(source.getPageIndex());
                stored.setX(box.left);
                // The page height is passed along with y, matching the read side, which calls getY
                // with the page height.
                stored.setY(box.top, source.getPageHeight());
                // Null contents are stored as an empty string.
                stored.setContent(source.getContents() != null ? source.getContents() : "");
                stored.setIconName(source.getIconName());
                if (source.getColor() != 0) {
                    stored.setAndroidIconColour(source.getColor());
                }
                texts.add(stored);
            }
        }
        document.setHighlightAnnotations(highlights);
        document.setTextAnnotations(texts);

        PrireRoDatabase database = event.getEventDatabase();
        // A null revision marks a document never stored, so it is created; one with a revision is
        // updated.
        if (document.getRevision() == null) {
            return database.create(document);
        }
        return database.update(document);
    }

    /**
     * Page rectangles are kept in database units, as the stored quads are read back: x halved, y
     * halved and measured from the other edge of the page (db = (pageHeight - y) / 2).
     */
    private static List<RectF> toDbRects(List<RectF> rects, float pageHeight) {
        List<RectF> result = new ArrayList<>(rects.size());
        for (RectF rect : rects) {
            result.add(toDbRect(rect, pageHeight));
        }
        return result;
    }

    private static RectF toDbRect(RectF rect, float pageHeight) {
        // Example with page height 792: left 100, top 700, right 300, bottom 680 becomes (50, 46,
        // 150, 56), so top and bottom swap order.
        return new RectF(rect.left / 2.0f, (pageHeight - rect.top) / 2.0f,
                rect.right / 2.0f, (pageHeight - rect.bottom) / 2.0f);
    }

    @Override
    protected void onSuccess(AnnotationsDocument document) {
        // Nothing is returned to a caller, so a save is confirmed only through this log line.
        PrireRoLog.d(TAG, "Annotations saved: " + document);
    }

    @Override
    protected void onError(Throwable e) {
        PrireRoLog.e(TAG, "Unable to save annotations", e);
    }
}
