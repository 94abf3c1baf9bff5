/*
 * Finds the annotations document of a nav doc in the active event's database, or builds a blank
 * one, and hands the result or the failure to the callback. doInBackground first probes for the
 * document with an untyped read through exists, and only then reads it as an AnnotationsDocument.
 * onSuccess and onError only forward to the callback; onError logs first.
 */
package com.prirero.android.pdf.task;

import androidx.annotation.NonNull;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.models.pdf.AnnotationsDocument;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Map;

/**
 * Loads the annotations of a document from the event database: the annotations document has the
 * nav doc's note id ("doc_id"). A document without stored annotations gets a new, empty
 * annotations document with that id and the nav doc's parent doc id.
 */
public class LoadAnnotationDocumentTask extends AsyncTask<DocumentNavDoc, Void, AnnotationsDocument> {

    private static final String TAG = "LoadAnnotationDocTask";

    public interface LoadAnnotationCallback {
        void onAnnotationLoaderSuccess(AnnotationsDocument annotationsDocument);

        void onAnnotationLoaderError(Throwable throwable);
    }

    private final LoadAnnotationCallback callback;

    public LoadAnnotationDocumentTask(@NonNull LoadAnnotationCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AnnotationsDocument doInBackground(DocumentNavDoc... navDocs) throws Exception {
        // Only the first argument is read, so executing the task without one throws
        // ArrayIndexOutOfBoundsException.
        DocumentNavDoc navDoc = navDocs[0];
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        // Without an event database the load fails with this exception instead of returning a
        // blank document.
        if (event == null || event.getEventDatabase() == null) {
            throw new IllegalStateException("No active event database to load annotations from");
        }
        PrireRoDatabase database = event.getEventDatabase();
        String docId = navDoc.getDocId();

        // A null docId skips the lookup, so the blank document built below gets a null id; an
        // IOException from the typed read is not caught here.
        if (docId != null && exists(database, docId)) {
            return database.get(AnnotationsDocument.class, docId);
        }

        AnnotationsDocument annotationsDocument = new AnnotationsDocument();
        annotationsDocument.setId(docId);
        annotationsDocument.setParentDocId(navDoc.getParentDocId());
        return annotationsDocument;
    }

    /**
     * Any IOException counts as "not stored", so a failed read also leads to a blank document
     * rather than an error.
     */
    private boolean exists(PrireRoDatabase database, String docId) {
        try {
            Map doc = database.get(Map.class, docId);
            return doc != null;
        } catch (IOException e) {
            PrireRoLog.d(TAG, "No annotations stored yet for " + docId + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onSuccess(AnnotationsDocument annotationsDocument) {
        callback.onAnnotationLoaderSuccess(annotationsDocument);
    }

    @Override
    protected void onError(Throwable e) {
        PrireRoLog.e(TAG, "Unable to load annotations", e);
        callback.onAnnotationLoaderError(e);
    }
}
