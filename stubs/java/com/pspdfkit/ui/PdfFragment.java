// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.DocumentSaveOptions;
import com.pspdfkit.document.DocumentSource;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.controller.TextSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.ui.special_mode.manager.TextSelectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows one page of a PDF at a time (rendered by PdfRenderer). The document is opened from the
 * custom source once the fragment has started; listeners then get onDocumentLoaded. A tap gives
 * onPageClick, a horizontal fling moves to the next/previous page. Leaving the fragment saves a
 * modified document through the listeners' onDocumentSave.
 */
public class PdfFragment extends Fragment {

    private final List<DocumentListener> documentListeners = new CopyOnWriteArrayList<>();
    private final List<AnnotationManager.OnAnnotationCreationModeChangeListener> creationListeners = new CopyOnWriteArrayList<>();
    private final List<AnnotationManager.OnAnnotationEditingModeChangeListener> editingListeners = new CopyOnWriteArrayList<>();
    private final List<TextSelectionManager.OnTextSelectionModeChangeListener> textSelectionListeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DocumentSource documentSource;
    private PdfDocument document;
    private int pageIndex;
    private ImageView pageView;
    private AnnotationCreationController activeCreationController;
    private AnnotationEditingController activeEditingController;
    private TextSelectionController activeTextSelectionController;

    public void setCustomPdfSource(DocumentSource documentSource) {
        this.documentSource = documentSource;
    }

    @Nullable
    public PdfDocument getDocument() {
        return document;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        pageView = new ImageView(inflater.getContext());
        pageView.setAdjustViewBounds(true);
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(pageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final float[] down = new float[2];
        // Gestures differ from the SDK's, which scrolls and pinch-zooms: here a finger moved
        // sideways more than a quarter of the view width turns one page, anything shorter counts
        // as a tap, and nothing ever calls onDocumentZoomed.
        pageView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                down[0] = event.getX();
                down[1] = event.getY();
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float dx = event.getX() - down[0];
                if (Math.abs(dx) > v.getWidth() / 4f && document != null) {
                    setPageIndex(dx < 0 ? pageIndex + 1 : pageIndex - 1, true);
                } else {
                    onTap(event);
                }
                return true;
            }
            return true;
        });
        return root;
    }

    private void onTap(MotionEvent event) {
        if (document == null) {
            return;
        }
        boolean consumed = false;
        for (DocumentListener listener : documentListeners) {
            consumed |= listener.onPageClick(document, pageIndex, event, null, null);
        }
        if (!consumed) {
            for (DocumentListener listener : documentListeners) {
                listener.onDocumentClick();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (document == null && documentSource != null) {
            // Posted, so subclasses register their listeners in their own onStart first.
            mainHandler.post(this::loadDocument);
        }
    }

    private void loadDocument() {
        if (document != null || getContext() == null) {
            return;
        }
        try {
            document = PdfDocument.open(getContext(), documentSource);
        } catch (Exception e) {
            for (DocumentListener listener : documentListeners) {
                listener.onDocumentLoadFailed(e);
            }
            return;
        }
        pageIndex = Math.max(0, Math.min(pageIndex, document.getPageCount() - 1));
        renderCurrentPage();
        for (DocumentListener listener : documentListeners) {
            listener.onDocumentLoaded(document);
        }
    }

    private void renderCurrentPage() {
        if (document == null || pageView == null || document.getPageCount() == 0) {
            return;
        }
        int width = pageView.getWidth() > 0 ? pageView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        try {
            Bitmap bitmap = document.renderPageToBitmap(pageIndex, width);
            pageView.setImageBitmap(bitmap);
        } catch (RuntimeException e) {
            pageView.setImageDrawable(null);
        }
    }

    /** Moves to a page (clamped to the document) and tells the listeners. */
    public void setPageIndex(int index, boolean animated) {
        if (document == null) {
            pageIndex = Math.max(0, index);
            return;
        }
        int clamped = Math.max(0, Math.min(index, document.getPageCount() - 1));
        if (clamped == pageIndex) {
            return;
        }
        pageIndex = clamped;
        renderCurrentPage();
        for (DocumentListener listener : documentListeners) {
            listener.onPageChanged(document, pageIndex);
        }
    }

    /** Redraws the page of a changed annotation. */
    public void notifyAnnotationHasChanged(Annotation annotation) {
        if (annotation != null && annotation.getPageIndex() == pageIndex) {
            renderCurrentPage();
        }
        if (document != null) {
            for (DocumentListener listener : documentListeners) {
                listener.onPageUpdated(document, annotation != null ? annotation.getPageIndex() : pageIndex);
            }
        }
    }

    public void enterAnnotationCreationMode() {
        exitCurrentlyActiveMode();
        // The controller given to creation listeners here can do nothing but leave the mode,
        // unlike the SDK's, which also carries the tool being drawn.
        activeCreationController = this::exitCurrentlyActiveMode;
        for (AnnotationManager.OnAnnotationCreationModeChangeListener listener : creationListeners) {
            listener.onEnterAnnotationCreationMode(activeCreationController);
        }
    }

    public void exitCurrentlyActiveMode() {
        if (activeCreationController != null) {
            AnnotationCreationController controller = activeCreationController;
            activeCreationController = null;
            for (AnnotationManager.OnAnnotationCreationModeChangeListener listener : creationListeners) {
                listener.onExitAnnotationCreationMode(controller);
            }
        }
        if (activeEditingController != null) {
            AnnotationEditingController controller = activeEditingController;
            activeEditingController = null;
            for (AnnotationManager.OnAnnotationEditingModeChangeListener listener : editingListeners) {
                listener.onExitAnnotationEditingMode(controller);
            }
        }
        if (activeTextSelectionController != null) {
            TextSelectionController controller = activeTextSelectionController;
            activeTextSelectionController = null;
            for (TextSelectionManager.OnTextSelectionModeChangeListener listener : textSelectionListeners) {
                listener.onExitTextSelectionMode(controller);
            }
        }
    }

    /**
     * Saves a modified document: the listeners decide in onDocumentSave whether the save goes on.
     */
    public void save() {
        if (document == null || !document.wasModified()) {
            return;
        }
        DocumentSaveOptions options = new DocumentSaveOptions();
        boolean proceed = true;
        for (DocumentListener listener : documentListeners) {
            proceed &= listener.onDocumentSave(document, options);
        }
        if (!proceed) {
            for (DocumentListener listener : documentListeners) {
                listener.onDocumentSaveCancelled(document);
            }
            return;
        }
        try {
            document.saveIfModified();
            for (DocumentListener listener : documentListeners) {
                listener.onDocumentSaved(document);
            }
        } catch (Exception e) {
            for (DocumentListener listener : documentListeners) {
                listener.onDocumentSaveFailed(document, e);
            }
        }
    }

    @Override
    public void onStop() {
        save();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (document != null) {
            document.close();
            document = null;
        }
    }

    public void addDocumentListener(DocumentListener listener) {
        if (!documentListeners.contains(listener)) {
            documentListeners.add(listener);
        }
    }

    public void removeDocumentListener(DocumentListener listener) {
        documentListeners.remove(listener);
    }

    public void addOnAnnotationCreationModeChangeListener(AnnotationManager.OnAnnotationCreationModeChangeListener listener) {
        if (!creationListeners.contains(listener)) {
            creationListeners.add(listener);
        }
    }

    public void removeOnAnnotationCreationModeChangeListener(AnnotationManager.OnAnnotationCreationModeChangeListener listener) {
        creationListeners.remove(listener);
    }

    public void addOnAnnotationEditingModeChangeListener(AnnotationManager.OnAnnotationEditingModeChangeListener listener) {
        if (!editingListeners.contains(listener)) {
            editingListeners.add(listener);
        }
    }

    public void removeOnAnnotationEditingModeChangeListener(AnnotationManager.OnAnnotationEditingModeChangeListener listener) {
        editingListeners.remove(listener);
    }

    public void addOnTextSelectionModeChangeListener(TextSelectionManager.OnTextSelectionModeChangeListener listener) {
        if (!textSelectionListeners.contains(listener)) {
            textSelectionListeners.add(listener);
        }
    }

    public void removeOnTextSelectionModeChangeListener(TextSelectionManager.OnTextSelectionModeChangeListener listener) {
        textSelectionListeners.remove(listener);
    }

    /** Annotations of the current document's page, for callers that list them. */
    public List<Annotation> getAnnotations(int page) {
        return document != null ? document.getAnnotationProvider().getAnnotations(page) : new ArrayList<Annotation>();
    }
}
