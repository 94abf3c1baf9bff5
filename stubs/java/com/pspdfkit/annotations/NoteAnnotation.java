// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.annotations;

import android.graphics.RectF;

/** A note (sticky note) at a point of a page, with its text and icon name. */
public class NoteAnnotation extends Annotation {
    private String iconName;

    public NoteAnnotation(int pageIndex, RectF rect, String contents, String iconName) {
        super(pageIndex);
        setBoundingBox(rect);
        setContents(contents);
        this.iconName = iconName;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.NOTE;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
}
