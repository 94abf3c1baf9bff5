/*
 * Opens one PDF at a time. A request stores the fragment manager, document and full-screen flag in
 * the shared singleton, then adds a loading fragment. When the file arrives through onPdfLoaded,
 * the stored document picks either a live-slides viewer or a plain PDF viewer. All state sits in
 * instance fields of this one object, so onPdfLoaded relies on an earlier onPdfRequest having set
 * navDocument.
 */
package com.prirero.android.pdf.handler;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.base.Preconditions;
import com.prirero.android.R;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.pdf.liveslides.LiveSlidesFragment;
import com.prirero.android.pdf.loading.LoadPdfFragment;
import com.prirero.android.pdf.showpdf.ShowPdfFragment;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;

public class PdfHandler implements PdfCallback {

    /**
     * Set only in onPdfRequest and read only by initFragmentTransaction; the final viewer
     * fragments are added through FragmentHelper instead.
     */
    private FragmentManager fragmentManager;
    private DocumentNavDoc navDocument;
    private boolean isPdfLoading;
    private boolean fullScreenRequired;

    private PdfHandler() {
    }

    private static class PdfHandlerSingleton {
        private static final PdfHandler INSTANCE = new PdfHandler();
    }

    public static PdfHandler getInstance() {
        return PdfHandlerSingleton.INSTANCE;
    }


    @Override
    public void onPdfRequest(@NonNull FragmentManager fragmentManager, @NonNull DocumentNavDoc documentNavDoc,
                             boolean fullScreenRequired) {
        // A request made while another PDF is loading is dropped with a warning, not queued. The
        // flag is cleared in onPdfLoaded (or onPdfLoadFailed), so until then every later request is ignored.
        if (!isPdfLoading) {
            isPdfLoading = true;
            this.fragmentManager = Preconditions.checkNotNull(fragmentManager, "FragmentManager is NULL!");
            this.navDocument = Preconditions.checkNotNull(documentNavDoc, "LegacyNavDocument is NULL!");
            this.fullScreenRequired = fullScreenRequired;
            initFragmentTransaction(LoadPdfFragment.newInstanceWithNavDoc(documentNavDoc), "load_pdf");
        } else {
            PrireRoLog.w(PdfHandler.class.getSimpleName(), "Loading a pdf, please wait...");
        }
    }

    /**
     * Uses add rather than replace, so the loading fragment sits on top of whatever the
     * full-screen container already shows. commit() schedules the transaction instead of running
     * it at once.
     */
    private void initFragmentTransaction(Fragment pdfFragment, String tag) {
        FragmentTransaction pdfFragmentTransaction = fragmentManager.beginTransaction();
        pdfFragmentTransaction
                .setCustomAnimations(R.anim.fade_in, R.anim.freeze, R.anim.freeze, R.anim.fade_out)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.fullscreen_container, pdfFragment, tag);
        pdfFragmentTransaction.commit();
    }


    @Override
    public void onPdfLoaded(File pdfFile) {
        isPdfLoading = false;
        // The flag is cleared before the viewer is added, so a new request is accepted from this
        // point on.
        Uri uri = FileHelper.getUriFromFile(pdfFile);
        // The choice uses the document stored by the request that started this load. For example,
        // a document with live slides enabled gets LiveSlidesFragment, and any other gets
        // ShowPdfFragment.
        if (navDocument.isLiveSlidesEnabled()) {
            commitLiveSlidesFragment(uri);
        } else {
            commitShowPdfFragment(uri);
        }
    }

    /**
     * The file could not be fetched: the next request may start a new load.
     */
    public void onPdfLoadFailed() {
        isPdfLoading = false;
    }

    /**
     * Both viewer variants share the tag "pdf_fragment" and pass on the full-screen flag captured
     * when the request was made.
     */
    private void commitLiveSlidesFragment(Uri pdfFileUri) {
        FragmentHelper.addTopFragment(
                LiveSlidesFragment.newInstanceWithPdfFileUriAndNavDoc(pdfFileUri, navDocument),
                "pdf_fragment", this.fullScreenRequired
        );
    }

    private void commitShowPdfFragment(Uri pdfFileUri) {
        FragmentHelper.addTopFragment(
                ShowPdfFragment.newInstanceWithPdfFileUriAndNavDoc(pdfFileUri, navDocument),
                "pdf_fragment", this.fullScreenRequired
        );
    }

}
