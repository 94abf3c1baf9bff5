// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.document;

import com.pspdfkit.document.providers.DataProvider;

/** The source a PdfFragment opens its document from. */
public class DocumentSource {
    private final DataProvider dataProvider;

    public DocumentSource(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }
}
