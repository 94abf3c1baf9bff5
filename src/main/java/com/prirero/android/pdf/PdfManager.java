/*
 * Holds one lazily created shared instance, made when the nested holder class first loads inside
 * getInstance. Its only action forwards PDF display requests to the PdfHandler singleton.
 */
package com.prirero.android.pdf;

import androidx.fragment.app.FragmentManager;

import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.pdf.handler.PdfHandler;

public class PdfManager {

    private PdfManager() {}

    private static class PdfManagerSingleton {
        private static final PdfManager INSTANCE = new PdfManager();
    }

    public static PdfManager getInstance() {
        return PdfManagerSingleton.INSTANCE;
    }

    public void showPdfFragment(FragmentManager fragmentManager, DocumentNavDoc doc, boolean fullScreenRequired) {
        PdfHandler.getInstance().onPdfRequest(fragmentManager, doc, fullScreenRequired);
    }

}
