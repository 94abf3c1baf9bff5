/*
 * Drives a live-slides PDF screen through a LiveSlidesContract.View: it follows the live page
 * reported by LiveSlidesUpdatesTask, keeps the reader from paging past it, and loads, shows and
 * saves note and highlight annotations. register runs setup, listener registration, toolbar setup
 * and edit-view restore in that order, and unregister undoes them unless the loaded document still
 * has unsaved changes. Once a document loads, LoadAnnotationDocumentTask runs, then
 * ShowAnnotationsTask, whose per-annotation callbacks notify the view and save the document.
 * targetPage and currentPage are shared between the live-update callback and the viewer's page
 * callbacks.
 */
package com.prirero.android.pdf.liveslides;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.document.DocumentSaveOptions;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.preferences.PSPDFKitPreferences;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.controller.TextSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.ui.special_mode.manager.TextSelectionManager;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.models.navdocsections.ActionBarButtonData;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;
import com.prirero.android.models.pdf.AnnotationsDocument;
import com.prirero.android.pdf.task.LiveSlidesUpdatesTask;
import com.prirero.android.pdf.task.LoadAnnotationDocumentTask;
import com.prirero.android.pdf.task.SaveAnnotationsTask;
import com.prirero.android.pdf.task.ShowAnnotationsTask;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import timber.log.Timber;

/**
 * Serves as the view's user-action listener, the viewer's document and mode-change listener, and
 * the callback for the three tasks, so all their results land in this one object's fields.
 */
public class LiveSlidesPresenter implements
        DocumentListener,
        AnnotationManager.OnAnnotationCreationModeChangeListener,
        AnnotationManager.OnAnnotationEditingModeChangeListener,
        TextSelectionManager.OnTextSelectionModeChangeListener,
        LiveSlidesContract.UserActionsListener,
        LiveSlidesUpdatesTask.LiveSlidesListener,
        LoadAnnotationDocumentTask.LoadAnnotationCallback,
        ShowAnnotationsTask.ShowAnnotationsCallback {

    /**
     * Log tag passed to PrireRoLog when saving after an annotation load fails.
     */
    private static final String TAG = "LiveSlidesPresenter";
    private static final int START_PAGE = 0; // PDF first page is zero
    /**
     * Every UI effect goes through this view; it is fixed in the constructor and never reassigned.
     */
    private LiveSlidesContract.View liveSlidesView;

    private PSPDFKitPreferences pspdfKitPreferences; // The preferences for PSPDFKit
    private PrireRoApplication prireRoApplication; // The global PrireRo application
    private TrHelper trHelper; // TrHelper singleton
    private DocumentNavDoc navDocument; // Nav document of the PDF
    private LiveSlidesUpdatesTask liveSlidesUpdatesTask; // Contacts LiveSlides to check for new events
    private LoadAnnotationDocumentTask loadAnnotationDocumentTask; // Task for loading annotations
    private ShowAnnotationsTask showAnnotationsTask; // A task for parsing the annotations and showing them

    private PdfDocument pdfDocument; // PSPDFKit PDF model. It represents the document.
    private AnnotationsDocument annotationsDocument; // PrireRo model holding the annotations

    private int targetPage = START_PAGE; // Stores current target page number
    /**
     * onPageChanged keeps this at or below targetPage; only a later drop in targetPage can leave
     * it above.
     */
    private int currentPage = START_PAGE; // Stores the current view page number

    // Stores if the edit view should be restored after a config. change such as screen rotation.
    private boolean restoreEditView;

    /**
     * Both arguments go through Preconditions.checkNotNull, so a null view or nav document fails
     * here with a NullPointerException rather than later. The helper and application come from
     * their singletons and can be swapped through the test setters.
     */
    public LiveSlidesPresenter(@NonNull LiveSlidesContract.View liveSlidesView, @NonNull DocumentNavDoc navDocument) {
        this.trHelper = TrHelper.getInstance();
        this.prireRoApplication = PrireRoApplication.getInstance();

        this.liveSlidesView = Preconditions.checkNotNull(liveSlidesView, "LiveSlidesView is NUll!");
        this.navDocument = Preconditions.checkNotNull(navDocument, "LegacyNavDocument is NULL!");
    }

    @Override
    public void register() {
        // setup must run before registerListeners because onDocumentLoaded uses
        // loadAnnotationDocumentTask, which setup creates; restoreConfiguration runs last so the
        // edit view reopens after the toolbar is added.
        setup();
        registerListeners();
        loadToolbars();
        restoreConfiguration();
    }

    @VisibleForTesting
    public void setup() {
        initTasks();
        initAnnotationCreator();
    }

    private void initTasks() {
        LiveSlidesSettings liveSlidesSettings = navDocument.getLiveSlidesSettings();
        // The refresh interval comes from the nav document's live-slides settings, and this
        // presenter is passed as the task's listener.
        liveSlidesUpdatesTask = new LiveSlidesUpdatesTask(liveSlidesSettings.getRefreshInterval(),
                this,
                navDocument);

        // A fresh loader is made on each setup; loadAnnotations calls it, so setup must have run
        // before a document loads.
        loadAnnotationDocumentTask = new LoadAnnotationDocumentTask(this);
    }

    private void initAnnotationCreator() {
        // Fetched lazily from the application unless a test has already set it through
        // setPspdfKitPreferences.
        if (pspdfKitPreferences == null) {
            pspdfKitPreferences = PSPDFKitPreferences.get(prireRoApplication);
        }

        // The creator name is written once and kept in preferences after that. First and last name
        // are joined with a space, so "A" and "B" give "A B".
        if (!pspdfKitPreferences.isAnnotationCreatorSet()) {
            // Relies on the application having an active event with an activated person; either
            // missing would throw here.
            String fName = prireRoApplication.getActiveEvent().getActivatedPerson().getFName();
            String lName = prireRoApplication.getActiveEvent().getActivatedPerson().getLName();

            pspdfKitPreferences.setAnnotationCreator(fName + " " + lName);
        }
    }

    @VisibleForTesting
    public void registerListeners() {
        liveSlidesView.registerDocumentListener(this);
        liveSlidesView.registerAnnotationCreationModeChangeListener(this);
        liveSlidesView.registerAnnotationEditingModeChangeListener(this);
        liveSlidesView.registerTextSelectionModeChangeListener(this);
    }

    @VisibleForTesting
    public void loadToolbars() {
        liveSlidesView.addToolbar();
        // Search, grid and sharing are disabled unconditionally, while edit, voting and QnA follow
        // the nav document's settings.
        hideSearch();
        hideGrid();
        hideShare();
        showOrHideEdit();
        showOrHideVoting();
        showOrHideQnA();
        setToolbarTitle();
    }

    private void setToolbarTitle() {
        liveSlidesView.setToolbarTitle(navDocument.getTitle());
    }

    private void hideSearch() {
        liveSlidesView.disableSearch();
    }

    private void hideGrid() {
        liveSlidesView.disableGrid();
    }

    private void hideShare() {
        liveSlidesView.disableSharing();
    }

    private void showOrHideEdit() {
        // Edit is offered when any kind of annotation is allowed; the per-type checks come later,
        // as each annotation loads.
        if (navDocument.isAnyAnnotationsAllowed()) {
            liveSlidesView.enableEdit();
        } else {
            liveSlidesView.disableEdit();
        }
    }

    private void showOrHideVoting() {
        if (navDocument.isLiveVotingEnabled()) {
            liveSlidesView.enableVoting();
        } else {
            liveSlidesView.disableVoting();
        }
    }

    private void showOrHideQnA() {
        // The button is enabled if at least one action bar button is valid; for example [invalid,
        // valid] enables it, while an empty list disables it.
        boolean hasValidQnA = false;
        for (ActionBarButtonData buttonData : navDocument.getActionBarButtons()) {
            if (buttonData.isValid()) {
                hasValidQnA = true;
                break;
            }
        }

        if (hasValidQnA) {
            liveSlidesView.enableQnA();
        } else {
            liveSlidesView.disableQnA();
        }
    }

    @Override
    public void unregister() {
        // Teardown is skipped while the document has unsaved changes; onDocumentSaved,
        // onDocumentSaveFailed and onDocumentSaveCancelled call unregister again once saving ends.
        // If no document was ever loaded, teardown runs straight away.
        if (pdfDocument != null && pdfDocument.wasModified()) {
            return;
        }

        unbindControllers();
        unloadToolbars();
        unregisterListeners();
    }

    @VisibleForTesting
    public void unloadToolbars() {
        // Only removes the toolbar; unlike loadToolbars, it doesn't reset the individual buttons.
        liveSlidesView.removeToolbar();
    }

    @VisibleForTesting
    public void unbindControllers() {
        // Controllers are unbound before the listeners go, so the view holds no mode controller
        // after teardown.
        liveSlidesView.unbindAnnotationEditingController();
        liveSlidesView.unbindAnnotationCreationController();
        liveSlidesView.unbindTextSelectionController();
    }

    @VisibleForTesting
    public void unregisterListeners() {
        liveSlidesView.unregisterDocumentListener(this);
        liveSlidesView.unregisterAnnotationCreationModeChangeListener(this);
        liveSlidesView.unregisterAnnotationEditingModeChangeListener(this);
        liveSlidesView.unregisterTextSelectionModeChangeListener(this);
    }

    @Override
    public void startPageMonitoring() {
        LiveSlidesSettings liveSlidesSettings = navDocument.getLiveSlidesSettings();
        String liveSlidesUrl = liveSlidesSettings.getLiveSlidesUrl();

        // Needs liveSlidesUpdatesTask from setup; calling this before register would dereference
        // null.
        liveSlidesUpdatesTask.execute(liveSlidesUrl);
    }

    @Override
    public void stopPageMonitoring() {
        // The null check lets this run before setup has created the task.
        if (liveSlidesUpdatesTask != null) {
            liveSlidesUpdatesTask.cancel(true);
        }
    }

    @Override
    public void editClicked() {
        // The toolbar is hidden first so it is not shown over the edit view.
        liveSlidesView.hideToolbar();
        liveSlidesView.showEditView();
    }

    @Override
    public void votingClicked() {
        showVotingScreen();
    }

    @Override
    public void questionAndAnswerClicked() {
        showQnAScreen();
    }

    @Override
    public boolean backClicked() {
        // Returning true tells the caller the back press was consumed by closing the edit view;
        // false lets normal back handling go on.
        if (liveSlidesView.isEditViewVisible()) {
            liveSlidesView.hideEditView();
            return true;
        }

        return false;
    }

    @Override
    public void saveConfiguration() {
        // The flag is only ever set here, never cleared. For example, with the edit view open
        // during a rotation it becomes true, then the next register reaches restoreConfiguration,
        // which reopens the edit view and resets the flag.
        if (liveSlidesView.isEditViewVisible()) {
            restoreEditView = true;
        }
    }

    @VisibleForTesting
    public void restoreConfiguration() {
        if (restoreEditView) {
            restoreEditView = false;
            liveSlidesView.showEditView();
        }
    }

    /**
     * Forwards the target page if the PdfDocument is loaded properly.
     *
     * @param targetPage the page number to navigate to
     */
    @Override
    public void onLivePageChanged(int targetPage) {
        // targetPage is stored before the checks, so onPageChanged clamps to the new target even
        // when the view falls back to the first page.
        this.targetPage = targetPage;

        if (pdfDocument == null || !isPageAvailable()) {
            // No document yet or target page out of range: fall back to the first page
            liveSlidesView.showPage(START_PAGE);
            return;
        }

        // With currentPage 5, a target of 6 is shown by the "next" check and a target of 3 by the
        // "ahead" check, while a target of 7 matches none, so the view stays where it is.
        showTargetPageIfCurrentIsPrevious();
        showTargetPageIfCurrentIsNext();
        showTargetPageIfCurrentIsAhead();
    }

    @VisibleForTesting
    public boolean isPageAvailable() {
        // Only the upper bound is checked: with 10 pages, target 9 passes and target 10 fails.
        return (targetPage < pdfDocument.getPageCount());
    }

    @VisibleForTesting
    public void showTargetPageIfCurrentIsPrevious() {
        // Jumps when the live page is exactly one behind the page the reader is on.
        if (targetPage == currentPage - 1) {
            liveSlidesView.showPage(targetPage);
        }
    }

    @VisibleForTesting
    public void showTargetPageIfCurrentIsNext() {
        // Jumps when the live page is exactly one ahead; larger forward jumps are left to the
        // reader.
        if (targetPage == currentPage + 1) {
            liveSlidesView.showPage(targetPage);
        }
    }

    @VisibleForTesting
    public void showTargetPageIfCurrentIsAhead() {
        // Any live page behind the reader's page pulls the view back to it.
        if (currentPage > targetPage) {
            liveSlidesView.showPage(targetPage);
        }
    }

    @Override
    public void onLivePageVotingRequested() {
        // Live voting cannot happen while we are in the annotations editing mode of the PSPDFKit SDK.
        if (!liveSlidesView.isEditViewVisible()) {
            showVotingScreen();
        } else {
            liveSlidesView.showToastMessage("Cannot start live voting while editing document");
        }
    }

    private void showVotingScreen() {
        // The vote/comment nav doc from the live voting settings gets the live-slides settings and
        // the default session id set on it before the view shows it.
        VoteCommentNavDoc voteCommentNavDoc = navDocument.getLiveVotingSettings().getVoteCommentNavDoc();
        voteCommentNavDoc.setLiveSlidesVotingSettings(navDocument.getLiveSlidesSettings());
        voteCommentNavDoc.setInteractiveSessionDocId(navDocument.getLiveVotingSettings().getDefaultSessionId());
        liveSlidesView.showVotingFragment(voteCommentNavDoc);
    }

    private void showQnAScreen() {
        // Acts on the first valid button, which is the same test showOrHideQnA uses to enable the
        // QnA button.
        for (ActionBarButtonData buttonData : navDocument.getActionBarButtons()) {
            if (buttonData.isValid()) {
                liveSlidesView.executeNavEvents(buttonData.getNavEventSpecs());
                break;
            }
        }
    }

    @Override
    public void onDocumentLoaded(@NonNull PdfDocument pdfDocument) {
        // The document and showAnnotationsTask are set before loading starts, because the load's
        // success callback runs showAnnotationsTask against this document.
        this.pdfDocument = pdfDocument;
        this.showAnnotationsTask = new ShowAnnotationsTask(this, pdfDocument);
        loadAnnotations();
    }

    private void loadAnnotations() {
        loadAnnotationDocumentTask.execute(navDocument);
    }

    @Override
    public boolean onDocumentSave(@NonNull PdfDocument document,
                               @NonNull DocumentSaveOptions options) {

        // Returns true only when annotations are allowed and the document was modified; that
        // result goes back to the viewer as this listener's answer to the save request. The
        // annotations are then collected asynchronously.
        if (navDocument.isAnyAnnotationsAllowed()) {
            if (document.wasModified()) {
                getAllAnnotationsAndStoreThem(document);
                return true;
            }

        } else {
            liveSlidesView.showToastMessage("Cannot save document, annotations are not allowed!");
        }

        return false;
    }

    private void getAllAnnotationsAndStoreThem(final PdfDocument document) {
        // Streams every note and highlight annotation, gathers them into one list, and moves
        // delivery to the Android main thread before handing the list to a SaveAnnotationsTask.
        document.getAnnotationProvider()
                .getAllAnnotationsOfType(EnumSet.of(
                        AnnotationType.NOTE,
                        AnnotationType.HIGHLIGHT
                ))
                .cast(Annotation.class)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Annotation>>() {
                    @Override
                    public void accept(@NonNull List<Annotation> annotations) throws Exception {
                        // annotationsDocument is the one set by onAnnotationLoaderSuccess; if that
                        // callback hasn't arrived yet, it is still null here.
                        new SaveAnnotationsTask(annotations).execute(annotationsDocument);
                    }
                });
    }

    @Override
    public void onDocumentSaved(@NonNull PdfDocument document) {
        // Runs unregister again; the teardown goes ahead now if the document no longer reports
        // modifications.
        unregister();
    }

    @Override
    public void onDocumentSaveFailed(@NonNull PdfDocument document, @NonNull Throwable exception) {
        // A failed save is logged and then handled like a finished one, so teardown is still
        // attempted.
        Timber.w(exception, "onDocumentSaveFailed");
        unregister();
    }

    @Override
    public void onDocumentSaveCancelled(PdfDocument document) {
        unregister();
    }

    @Override
    public boolean onPageClick(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex, @Nullable MotionEvent event, @Nullable PointF pagePosition, @Nullable Annotation clickedAnnotation) {
        // Outside the edit view each page tap toggles the toolbar between shown and hidden.
        if (!liveSlidesView.isEditViewVisible()) {
            showOrHideToolbar();
            return false; // not consumed, the click is processed further
        }

        // While the edit view is visible the toolbar is not toggled under the editor, and the
        // click is left for the viewer to process.
        return false;
    }

    private void showOrHideToolbar() {
        // Toggles on the view's current toolbar state, so every tap flips it.
        if (liveSlidesView.isToolbarVisible()) {
            liveSlidesView.hideToolbar();
        } else {
            liveSlidesView.showToolbar();
        }
    }

    /**
     * Tracks the page the user is on.
     *
     * Pages beyond the live target page are not allowed, so the view is sent back to the target page.
     *
     * @param document {@link PdfDocument}
     * @param pageIndex The page index
     */
    @Override
    public void onPageChanged(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex) {
        // For example, with targetPage 4, moving to page 5 sends the view back to 4 and records
        // currentPage 4, while moving to page 2 just records 2.
        if (pageIndex > targetPage) {
            liveSlidesView.showPage(targetPage);
            currentPage = targetPage;
        } else {
            currentPage = pageIndex;
        }
    }

    @Override
    public void onEnterAnnotationCreationMode(@NonNull AnnotationCreationController annotationCreationController) {
        // Unlike entering editing or text selection, entering creation mode leaves the toolbar as
        // it is.
        liveSlidesView.bindAnnotationCreationController(annotationCreationController);
    }

    @Override
    public void onChangeAnnotationCreationMode(@NonNull AnnotationCreationController annotationCreationController) {
        // nothing to do here
    }

    @Override
    public void onExitAnnotationCreationMode(@NonNull AnnotationCreationController annotationCreationController) {
        // Every exit from a mode unbinds that mode's controller and then shows the toolbar again.
        liveSlidesView.unbindAnnotationCreationController();
        liveSlidesView.showToolbar();
    }

    @Override public void onEnterAnnotationEditingMode(@NonNull AnnotationEditingController annotationEditingController) {
        // Editing and text selection both bind their controller and hide the toolbar while active.
        liveSlidesView.bindAnnotationEditingController(annotationEditingController);
        liveSlidesView.hideToolbar();
    }

    @Override public void onChangeAnnotationEditingMode(@NonNull AnnotationEditingController annotationEditingController) {
        // nothing to do here
    }

    @Override
    public void onExitAnnotationEditingMode(@NonNull AnnotationEditingController annotationEditingController) {
        liveSlidesView.unbindAnnotationEditingController();
        liveSlidesView.showToolbar();
    }

    @Override
    public void onEnterTextSelectionMode(@NonNull TextSelectionController textSelectionController) {
        liveSlidesView.bindTextSelectionController(textSelectionController);
        liveSlidesView.hideToolbar();
    }

    @Override
    public void onExitTextSelectionMode(@NonNull TextSelectionController textSelectionController) {
        liveSlidesView.unbindTextSelectionController();
        liveSlidesView.showToolbar();
    }


    /**
     * PDFDocument events
     * Unused methods
     */
    @Override public boolean onDocumentClick() {
        // Returning false leaves document clicks unconsumed.
        return false;
    }
    @Override public void onDocumentLoadFailed(@NonNull Throwable exception) {}
    @Override public void onPageUpdated(@NonNull PdfDocument document, int pageIndex) {}
    @Override public void onDocumentZoomed(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex, float scale) {}


    /**
     * Annotation load callbacks
     */
    @Override
    public void onAnnotationLoaderSuccess(AnnotationsDocument annotationsDocument) {
        // The document is kept for later saves, where getAllAnnotationsAndStoreThem passes it to
        // SaveAnnotationsTask.
        this.annotationsDocument = annotationsDocument;
        showAnnotations();
    }

    private void showAnnotations() {
        if (navDocument.isAnyAnnotationsAllowed()) {
            // showAnnotationsTask is created in onDocumentLoaded and reports back through the
            // per-annotation callbacks below or onShowAnnotationsError.
            showAnnotationsTask.execute(annotationsDocument);
        } else {
            liveSlidesView.showToastMessage("Annotations not allowed");
        }
    }

    @Override
    public void onAnnotationLoaderError(Throwable throwable) {
        // The toast text is looked up by key, using the nav document's nav-type string and its
        // i18n data.
        String toastMessage = trHelper.findNative("annotations_loading_error", navDocument.getNavType().getNavString(), navDocument.getI18n());
        liveSlidesView.showToastMessage(toastMessage);
    }


    /**
     * Show Annotations Callback
     */
    @Override
    public void onHighlightAnnotationLoaded(@NonNull HighlightAnnotation highlightAnnotation) {
        // Each highlight is checked against its own permission, pushed to the view, and followed
        // by saveIfModified. An IOException from the save is logged and not rethrown, so later
        // annotations still load.
        Preconditions.checkNotNull(highlightAnnotation, "HighlightAnnotation is NULL!");
        try {
            if (navDocument.isHighlightAnnotationsAllowed()) {
                liveSlidesView.notifyAnnotationHasChanged(highlightAnnotation);
                pdfDocument.saveIfModified();
            } else {
                liveSlidesView.showToastMessage("HighlightAnnotations not allowed!");
            }
        } catch (IOException e) {
            PrireRoLog.w(TAG, "onHighlightAnnotationLoaded - " + e.getMessage());
        }
    }

    @Override
    public void onTextAnnotationLoaded(@NonNull NoteAnnotation noteAnnotation) {
        // Same flow as for highlights, but gated by the text-annotation permission.
        Preconditions.checkNotNull(noteAnnotation, "NoteAnnotation is NULL!");
        try {
            if (navDocument.isTextAnnotationsAllowed()) {
                liveSlidesView.notifyAnnotationHasChanged(noteAnnotation);
                pdfDocument.saveIfModified();
            } else {
                liveSlidesView.showToastMessage("TextAnnotations not allowed!");
            }
        } catch (IOException e) {
            PrireRoLog.w(TAG, "onTextAnnotationLoaded - " + e.getMessage());
        }
    }

    @Override
    public void onShowAnnotationsError(String message) {
        // The task's message is shown as it stands, with no translation lookup.
        liveSlidesView.showToastMessage(message);
    }


    /**
     * Visible for testing fields and methods.
     */
    @VisibleForTesting
    public void setTargetPage(int targetPage) {
        // These setters let tests put state and collaborators in place without running register or
        // a document load.
        this.targetPage = targetPage;
    }

    @VisibleForTesting
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    @VisibleForTesting
    public void setPdfDocument(PdfDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    @VisibleForTesting
    public void setTrHelper(TrHelper trHelper) {
        this.trHelper = trHelper;
    }

    @VisibleForTesting
    public void setLiveSlidesUpdatesTask(LiveSlidesUpdatesTask liveSlidesUpdatesTask) {
        this.liveSlidesUpdatesTask = liveSlidesUpdatesTask;
    }

    @VisibleForTesting
    public void setLoadAnnotationDocumentTask(LoadAnnotationDocumentTask loadAnnotationDocumentTask) {
        this.loadAnnotationDocumentTask = loadAnnotationDocumentTask;
    }

    @VisibleForTesting
    public void setShowAnnotationsTask(ShowAnnotationsTask showAnnotationsTask) {
        this.showAnnotationsTask = showAnnotationsTask;
    }

    @VisibleForTesting
    public void setPrireRoApplication(PrireRoApplication prireRoApplication) {
        this.prireRoApplication = prireRoApplication;
    }

    @VisibleForTesting
    public void setPspdfKitPreferences(PSPDFKitPreferences pspdfKitPreferences) {
        this.pspdfKitPreferences = pspdfKitPreferences;
    }

    @VisibleForTesting
    public boolean getRestoreEditView() {
        // Lets tests check whether saveConfiguration recorded an open edit view.
        return restoreEditView;
    }

    @VisibleForTesting
    public void setRestoreEditView(boolean restoreEditView) {
        this.restoreEditView = restoreEditView;
    }
}
