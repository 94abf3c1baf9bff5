// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.document.providers;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/** Where a document's bytes come from. */
public interface DataProvider {
    ParcelFileDescriptor openFileDescriptor(Context context) throws IOException;

    String getTitle();
}
