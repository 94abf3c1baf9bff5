/*
 * Splits the plain PDF viewer into a passive View and a UserActionsListener. The View owns the
 * widgets and the PDF library's listeners. The UserActionsListener reacts to clicks, back presses
 * and lifecycle calls. ShowPdfFragment implements View and makes a ShowPdfPresenter as its
 * listener. It calls register and restoreConfiguration on start, saveConfiguration on pause and
 * configuration change, and unregister on stop. The View methods are the means by which the
 * listener changes what the screen shows.
 */
package com.prirero.android.pdf.showpdf;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.controller.TextSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.ui.special_mode.manager.TextSelectionManager;

/**
 * Contract between the plain PDF viewer (ShowPdfFragment) and its presenter (ShowPdfPresenter).
 */
public interface ShowPdfContract {

    /**
     * Each register method pairs with an unregister method taking the same listener. In
     * ShowPdfFragment each pair maps straight onto the PdfFragment add and remove methods.
     */
    interface View {

        void registerDocumentListener(@NonNull DocumentListener listener);

        void unregisterDocumentListener(@NonNull DocumentListener listener);

        void registerAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener);

        void unregisterAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener);

        void registerAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener);

        void unregisterAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener);

        void registerTextSelectionModeChangeListener(@NonNull TextSelectionManager.OnTextSelectionModeChangeListener listener);

        void unregisterTextSelectionModeChangeListener(@NonNull TextSelectionManager.OnTextSelectionModeChangeListener listener);

        /**
         * addToolbar puts the action-bar buttons in place. ShowPdfFragment ignores the enable and
         * disable pairs below until it has run.
         */
        void addToolbar();

        void removeToolbar();

        void enableGrid();

        void disableGrid();

        void enableSearch();

        void disableSearch();

        void enableSharing();

        void disableSharing();

        void enableEdit();

        void disableEdit();

        void enableQnA();

        void disableQnA();

        void enableVoting();

        void disableVoting();

        void enableTextHighlight();

        void disableTextHighlight();

        /**
         * Each panel has show, hide and is...Visible methods. The is methods report the current
         * state, so the listener can toggle a panel from a single click.
         */
        void showToolbar();

        void hideToolbar();

        boolean isToolbarVisible();

        void showThumbnailBar();

        void hideThumbnailBar();

        boolean isThumbnailBarVisible();

        void showGridView();

        void hideGridView();

        boolean isGridViewVisible();

        void showSearchView();

        void hideSearchView();

        boolean isSearchViewVisible();

        void showCreationView();

        void hideCreationView();

        boolean isCreationViewVisible();

        /**
         * A bind method attaches a mode controller to its contextual toolbar. In ShowPdfFragment
         * each unbind removes whichever contextual toolbar is shown at that moment.
         */
        void bindAnnotationCreationController(AnnotationCreationController controller);

        void unbindAnnotationCreationController();

        void bindAnnotationEditingController(AnnotationEditingController controller);

        void unbindAnnotationEditingController();

        void bindTextSelectionController(TextSelectionController controller);

        void unbindTextSelectionController();

        void setToolbarTitle(@NonNull String title);

        void showShareView(String title);

        /**
         * These methods fill a panel from the loaded document. ShowPdfFragment fills the thumbnail
         * bar and the grid but leaves the search panel as it is.
         */
        void setThumbnailBarDocument(PdfDocument document);

        void setModularSearchViewDocument(PdfDocument document);

        void setThumbnailGridDocument(PdfDocument document);

        void showToastMessage(@NonNull String message);

        void notifyAnnotationHasChanged(@NonNull Annotation annotation);
    }

    interface UserActionsListener {

        /**
         * register and unregister bracket the time the viewer is started, running in onStart and
         * onStop of ShowPdfFragment.
         */
        void register();

        void unregister();

        void searchClicked();

        void gridClicked();

        void editClicked();

        void shareClicked();

        /**
         * The result is passed unchanged as ShowPdfFragment's answer to PrireRoActivity's
         * back-press callback.
         */
        boolean backClicked();

        /**
         * ShowPdfFragment saves on pause and on configuration change. It restores on start, right
         * after register.
         */
        void saveConfiguration();

        void restoreConfiguration();
    }
}
