// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.document.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a document from a content:// or file:// URI. */
public class ContentResolverDataProvider implements DataProvider {
    private final Uri uri;

    public ContentResolverDataProvider(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor(Context context) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("No document URI");
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        if (descriptor == null) {
            throw new FileNotFoundException("Unable to open " + uri);
        }
        return descriptor;
    }

    @Override
    public String getTitle() {
        return uri != null ? uri.getLastPathSegment() : null;
    }
}
