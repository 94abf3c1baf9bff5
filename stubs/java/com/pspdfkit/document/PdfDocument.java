// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import com.pspdfkit.document.providers.DataProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An opened PDF: its page count and page sizes (in PDF points), page bitmaps rendered by
 * PdfRenderer, and its annotations (in memory). Page text cannot be extracted by PdfRenderer, so
 * getPageText is always empty.
 */
public class PdfDocument {
    private final PdfRenderer renderer;
    private final ParcelFileDescriptor descriptor;
    private final List<Size> pageSizes = new ArrayList<>();
    private final AnnotationProvider annotationProvider = new AnnotationProvider(this);
    private final String title;
    private boolean modified;

    PdfDocument(ParcelFileDescriptor descriptor, String title) throws IOException {
        this.descriptor = descriptor;
        this.renderer = new PdfRenderer(descriptor);
        this.title = title;
        for (int i = 0; i < renderer.getPageCount(); i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            pageSizes.add(new Size(page.getWidth(), page.getHeight()));
            page.close();
        }
    }

    /** Opens the document of a source; throws when it cannot be read as a PDF. */
    public static PdfDocument open(Context context, DocumentSource source) throws IOException {
        DataProvider provider = source.getDataProvider();
        return new PdfDocument(provider.openFileDescriptor(context), provider.getTitle());
    }

    public int getPageCount() {
        return pageSizes.size();
    }

    public Size getPageSize(int pageIndex) {
        return pageSizes.get(pageIndex);
    }

    public String getTitle() {
        return title;
    }

    public String getPageText(int pageIndex) {
        return "";
    }

    public AnnotationProvider getAnnotationProvider() {
        return annotationProvider;
    }

    public boolean wasModified() {
        return modified;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Annotations live only in memory here, so saving just records that nothing is pending.
     * Returns whether there was something to save.
     */
    public boolean saveIfModified() throws IOException {
        boolean wasModified = modified;
        modified = false;
        return wasModified;
    }

    /** Renders a page to a bitmap of the given width (the height follows the page's aspect ratio). */
    public synchronized Bitmap renderPageToBitmap(int pageIndex, int width) {
        Size size = getPageSize(pageIndex);
        int height = Math.max(1, Math.round(width * (size.getHeight() / (float) Math.max(1, size.getWidth()))));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        PdfRenderer.Page page = renderer.openPage(pageIndex);
        try {
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            page.close();
        }
        return bitmap;
    }

    public synchronized void close() {
        renderer.close();
        try {
            descriptor.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}
