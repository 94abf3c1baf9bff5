// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer where it runs. It cannot render annotations.
package com.pspdfkit.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import com.pspdfkit.document.providers.DataProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An opened PDF: its page count and page sizes (in PDF points), page bitmaps rendered by
 * PdfRenderer (blank pages where it cannot run), and its annotations (in memory). Page text cannot be extracted by PdfRenderer, so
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
        this.title = title;
        // The file is read first: PdfRenderer takes the descriptor over (and closes it when it fails).
        FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
        byte[] data = in.readAllBytes();
        in.getChannel().position(0);
        PdfRenderer opened = null;
        try {
            opened = new PdfRenderer(descriptor);
        } catch (Throwable noRenderer) {
            // A host without Android's PDF natives (a JVM): the pages are read from the file itself.
        }
        this.renderer = opened;
        if (renderer != null) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                pageSizes.add(new Size(page.getWidth(), page.getHeight()));
                page.close();
            }
        } else {
            pageSizes.addAll(readPageSizes(new String(data, StandardCharsets.ISO_8859_1)));
        }
    }

    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages\\b");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    /**
     * The page objects of an uncompressed PDF, in file order, each with its media box (or the one
     * of the page tree; US Letter when neither has one). Throws when the data holds no page.
     */
    static List<Size> readPageSizes(String pdf) throws IOException {
        if (!pdf.startsWith("%PDF-")) {
            throw new IOException("Not a PDF document");
        }
        Size inherited = new Size(612, 792);
        List<String> pages = new ArrayList<>();
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            String body = object.group(1);
            if (PAGES.matcher(body).find()) {
                inherited = mediaBox(body, inherited);
            } else if (PAGE.matcher(body).find()) {
                pages.add(body);
            }
        }
        if (pages.isEmpty()) {
            throw new IOException("No pages found in the document");
        }
        List<Size> sizes = new ArrayList<>();
        for (String page : pages) {
            sizes.add(mediaBox(page, inherited));
        }
        return sizes;
    }

    private static Size mediaBox(String body, Size fallback) {
        Matcher box = MEDIA_BOX.matcher(body);
        if (!box.find()) {
            return fallback;
        }
        float width = Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
        float height = Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        return new Size(Math.round(width), Math.round(height));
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
        if (renderer == null) {
            return bitmap;
        }
        PdfRenderer.Page page = renderer.openPage(pageIndex);
        try {
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            page.close();
        }
        return bitmap;
    }

    public synchronized void close() {
        if (renderer != null) {
            renderer.close();
        }
        try {
            descriptor.close();
        } catch (IOException | RuntimeException ignored) {
            // nothing left to release (or closed already by a renderer that failed to open it)
        }
    }
}
