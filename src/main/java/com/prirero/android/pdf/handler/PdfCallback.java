package com.prirero.android.pdf.handler;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.models.navdoc.DocumentNavDoc;

import java.io.File;

/**
 * Steps of opening a PDF: the request (which starts loading the file) and the loaded file.
 */
public interface PdfCallback {

    void onPdfRequest(@NonNull FragmentManager fragmentManager, @NonNull DocumentNavDoc documentNavDoc,
                      boolean fullScreenRequired);

    void onPdfLoaded(File pdfFile);
}
