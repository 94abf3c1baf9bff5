// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/** A text highlight: one rectangle per highlighted line, in PDF page coordinates. */
public class HighlightAnnotation extends Annotation {
    private final List<RectF> rects;

    public HighlightAnnotation(int pageIndex, List<RectF> rects) {
        super(pageIndex);
        this.rects = new ArrayList<>(rects);
        RectF box = null;
        for (RectF rect : rects) {
            if (box == null) {
                box = new RectF(rect);
            } else {
                box.union(rect);
            }
        }
        if (box != null) {
            setBoundingBox(box);
        }
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.HIGHLIGHT;
    }

    public List<RectF> getRects() {
        return new ArrayList<>(rects);
    }
}
