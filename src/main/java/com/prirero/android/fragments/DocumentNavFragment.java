package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.prirero.android.R;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.pdf.PdfManager;
import com.prirero.android.ui.views.NavFragmentView;

/**
 * Nav fragment for "document_nav" docs. It shows nothing of its own: when it first appears it
 * hands its doc to PdfManager, which loads the PDF and shows it in the PDF viewer on top. When the
 * viewer is left (popped from the back stack) this placeholder leaves as well, so going back from
 * the document returns to the screen that opened it.
 */
public class DocumentNavFragment extends NavFragment<DocumentNavDoc, NavFragmentView> {

    private static final String STATE_PDF_REQUESTED = "pdf_requested";

    private boolean pdfRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            pdfRequested = savedInstanceState.getBoolean(STATE_PDF_REQUESTED, pdfRequested);
        }
        registerBackStackListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateFragmentView(inflater, container, R.layout.fragment_document_nav);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!pdfRequested) {
            showDocument();
        }
    }

    private void showDocument() {
        FragmentManager fragmentManager = getActivityFragmentManager();
        if (fragmentManager == null || getNavDoc() == null) {
            return;
        }
        pdfRequested = true;
        PdfManager.getInstance().showPdfFragment(fragmentManager, getNavDoc(), getNavDoc().isFullscreen());
    }

    /**
     * The PDF viewer above this placeholder was closed: leave too.
     */
    @Override
    protected void onPoppedFromBackStack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (pdfRequested && fragmentManager != null && getTag() != null
                && getTag().equals(FragmentHelper.getTopFragmentTag(fragmentManager))) {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PDF_REQUESTED, pdfRequested);
    }

    /**
     * The nav doc's data changed: the document is fetched again the next time this fragment is
     * resumed.
     */
    @Override
    protected void onReloadTriggered() {
        pdfRequested = false;
    }
}
