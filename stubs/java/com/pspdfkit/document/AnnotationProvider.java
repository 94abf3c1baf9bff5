// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.document;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import io.reactivex.Observable;

/** The annotations of a document, kept in memory. Adding or removing one marks the document modified. */
public class AnnotationProvider {
    private final PdfDocument document;
    private final List<Annotation> annotations = new ArrayList<>();

    AnnotationProvider(PdfDocument document) {
        this.document = document;
    }

    public void addAnnotationToPage(Annotation annotation) {
        int page = annotation.getPageIndex();
        if (page >= 0 && page < document.getPageCount()) {
            annotation.setPageHeight(document.getPageSize(page).getHeight());
        }
        synchronized (annotations) {
            annotations.add(annotation);
        }
        document.setModified(true);
    }

    public void removeAnnotationFromPage(Annotation annotation) {
        boolean removed;
        synchronized (annotations) {
            removed = annotations.remove(annotation);
        }
        if (removed) {
            document.setModified(true);
        }
    }

    public List<Annotation> getAnnotations(int pageIndex) {
        List<Annotation> result = new ArrayList<>();
        synchronized (annotations) {
            for (Annotation annotation : annotations) {
                if (annotation.getPageIndex() == pageIndex) {
                    result.add(annotation);
                }
            }
        }
        return result;
    }

    /** Emits, in the order they were added, the annotations of the given types. */
    public Observable<Annotation> getAllAnnotationsOfType(EnumSet<AnnotationType> types) {
        List<Annotation> result = new ArrayList<>();
        synchronized (annotations) {
            for (Annotation annotation : annotations) {
                if (types.contains(annotation.getType())) {
                    result.add(annotation);
                }
            }
        }
        return Observable.fromIterable(result);
    }
}
