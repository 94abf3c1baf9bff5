/*
 * Rebuilds viewer annotations from a stored annotations document and places them on the loaded
 * PDF. The background pass reads each stored highlight and then each text annotation, converts
 * coordinates using that page's height, and sends every result through publishProgress.
 * onProgressUpdate adds each annotation to the document's annotation provider and then notifies
 * the callback, so the callback always sees an annotation already on its page. The same
 * pdfDocument is read for page count and size during the background pass and written to during
 * progress updates. A failure is logged, and the callback receives only a fixed message.
 */
package com.prirero.android.pdf.task;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.document.PdfDocument;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.models.pdf.AnnotationsDocument;
import com.prirero.android.models.pdf.TextAnnotation;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the stored annotations of a document into PDF annotations on the loaded document: stored
 * highlights (quads of points) become highlight annotations, stored text annotations become
 * notes. Each one is added to its page and reported to the callback; annotations on pages the
 * document does not have are skipped.
 */
public class ShowAnnotationsTask extends AsyncTask<AnnotationsDocument, Object, Void> {

    private static final String TAG = "ShowAnnotationsTask";
    /**
     * Width and height of a rebuilt note box, in page units.
     */
    private static final float NOTE_SIZE = 32f;

    public interface ShowAnnotationsCallback {
        void onHighlightAnnotationLoaded(@NonNull HighlightAnnotation highlightAnnotation);

        void onTextAnnotationLoaded(@NonNull NoteAnnotation noteAnnotation);

        void onShowAnnotationsError(String message);
    }

    private final ShowAnnotationsCallback callback;
    private final PdfDocument pdfDocument;

    public ShowAnnotationsTask(@NonNull ShowAnnotationsCallback callback, @NonNull PdfDocument pdfDocument) {
        this.callback = callback;
        this.pdfDocument = pdfDocument;
    }

    @Override
    protected Void doInBackground(AnnotationsDocument... documents) throws Exception {
        // A null document ends the task with nothing shown and no callback.
        AnnotationsDocument document = documents[0];
        if (document == null) {
            return null;
        }
        for (com.prirero.android.models.pdf.HighlightAnnotation stored : document.getHighlightAnnotations()) {
            int page = stored.getPage();
            if (!isValidPage(page)) {
                continue;
            }
            float pageHeight = pageHeight(page);
            // Points come in groups of four, each group being the corners of one quad.
            PointF[] points = stored.getSelectionPoints(pageHeight);
            List<RectF> rects = new ArrayList<>();
            // The i + 3 bound keeps only complete groups: with 10 points, quads start at 0 and 4,
            // and points 8 and 9 are ignored.
            for (int i = 0; i + 3 < points.length; i += 4) {
                // The rect starts as the first point and grows by union to the bounding box of all
                // four, so a tilted quad becomes an axis-aligned box.
                RectF rect = new RectF(points[i].x, points[i].y, points[i].x, points[i].y);
                for (int j = 1; j < 4; j++) {
                    rect.union(points[i + j].x, points[i + j].y);
                }
                rects.add(rect);
            }
            // A highlight without a single complete quad is skipped instead of being created with
            // no rects.
            if (rects.isEmpty()) {
                continue;
            }
            HighlightAnnotation highlight = new HighlightAnnotation(page, rects);
            highlight.setColor(stored.getAndroidHighlightColor());
            highlight.setContents(stored.getHighlightedText());
            publishProgress(highlight);
        }
        for (TextAnnotation stored : document.getTextAnnotations()) {
            int page = stored.getPage();
            // Notes missing a stored x or y are skipped rather than placed at a default position.
            if (!isValidPage(page) || stored.getXPersistent() == null || stored.getYPersistent() == null) {
                continue;
            }
            float x = stored.getX();
            float y = stored.getY(pageHeight(page));
            // The stored point is the top-left corner; for example x 100, y 700 gives the box
            // (100, 700, 132, 668).
            NoteAnnotation note = new NoteAnnotation(page, new RectF(x, y, x + NOTE_SIZE, y - NOTE_SIZE),
                    stored.getContent(), stored.getIconName());
            note.setColor(stored.getAndroidIconColour());
            publishProgress(note);
        }
        return null;
    }

    private boolean isValidPage(int page) {
        // Stored pages are zero-based indexes checked against the page count of the loaded
        // document.
        return page >= 0 && page < pdfDocument.getPageCount();
    }

    private float pageHeight(int page) {
        Size size = pdfDocument.getPageSize(page);
        return size.getHeight();
    }

    /**
     * Runs on the main thread: adds the annotation to the document, then reports it.
     */
    @Override
    protected void onProgressUpdate(Object... annotations) {
        for (Object annotation : annotations) {
            if (annotation instanceof HighlightAnnotation) {
                pdfDocument.getAnnotationProvider().addAnnotationToPage((HighlightAnnotation) annotation);
                callback.onHighlightAnnotationLoaded((HighlightAnnotation) annotation);
            } else if (annotation instanceof NoteAnnotation) {
                pdfDocument.getAnnotationProvider().addAnnotationToPage((NoteAnnotation) annotation);
                callback.onTextAnnotationLoaded((NoteAnnotation) annotation);
            }
        }
    }

    @Override
    protected void onError(Throwable e) {
        // The callback gets a fixed text, not the throwable, which only goes to the log.
        PrireRoLog.e(TAG, "Unable to show annotations", e);
        callback.onShowAnnotationsError("Unable to show annotations");
    }
}
