// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.annotations;

import android.graphics.RectF;

/** An annotation on one page of a document: its page, bounding box, colour and text contents. */
public abstract class Annotation {
    private int pageIndex;
    private RectF boundingBox = new RectF();
    private int color;
    private String contents;
    private String creator;
    private float pageHeight;

    protected Annotation(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public abstract AnnotationType getType();

    public int getPageIndex() {
        return pageIndex;
    }

    public RectF getBoundingBox() {
        return new RectF(boundingBox);
    }

    public void setBoundingBox(RectF boundingBox) {
        this.boundingBox = new RectF(boundingBox);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    /**
     * Height (in PDF points) of the page the annotation was added to, or 0 before it is added.
     * The stand-in keeps it so that page coordinates can be flipped without the document.
     */
    public float getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }
}
