/*
 * Acts as the presenter for a PDF viewer screen. It turns PSPDFKit document and mode callbacks,
 * plus toolbar clicks, into show, hide, enable and disable calls on ShowPdfContract.View, and
 * flags from the DocumentNavDoc decide which features appear. register must run first: it builds
 * the annotation loader task, sets the annotation creator name, registers this presenter as a
 * listener and sets up the toolbar. When the document loads, the presenter keeps it, creates a
 * ShowAnnotationsTask and starts the loader; the loader's success callback hands the result to
 * that task, whose per-annotation callbacks push notes and highlights to the view. Saves collect
 * notes and highlights into a SaveAnnotationsTask and write the PDF, and every save outcome ends
 * in unregister.
 */
package com.prirero.android.pdf.showpdf;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import static com.google.common.base.Preconditions.checkNotNull;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.document.DocumentSaveOptions;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException;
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
import com.prirero.android.models.pdf.AnnotationsDocument;
import com.prirero.android.pdf.task.LoadAnnotationDocumentTask;
import com.prirero.android.pdf.task.SaveAnnotationsTask;
import com.prirero.android.pdf.task.ShowAnnotationsTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import timber.log.Timber;

public class ShowPdfPresenter implements DocumentListener, AnnotationManager.OnAnnotationCreationModeChangeListener,
        AnnotationManager.OnAnnotationEditingModeChangeListener, TextSelectionManager.OnTextSelectionModeChangeListener,
        ShowPdfContract.UserActionsListener, LoadAnnotationDocumentTask.LoadAnnotationCallback,
        ShowAnnotationsTask.ShowAnnotationsCallback {

    /**
     * Page count at which hideThumbnailBarWhenPdfHasOnePage hides the thumbnail bar after loading.
     */
    private static int ONE_PDF_PAGE = 1;
    /**
     * loadAnnotations calls execute on this task, so initTasks or the test setter must set it
     * before onDocumentLoaded arrives.
     */
    private LoadAnnotationDocumentTask loadAnnotationDocumentTask;
    private ShowPdfContract.View showPdfView;
    private DocumentNavDoc navDocument;
    /**
     * Used only to look up the localized annotation loading error text; setTrHelper can replace
     * it.
     */
    private TrHelper trHelper = TrHelper.getInstance();
    /**
     * Null until onDocumentLoaded; pageContainsText, shareClicked, unregister and
     * hideThumbnailBarWhenPdfHasOnePage each check for null before using it.
     */
    private PdfDocument pdfDocument;
    /**
     * Built per loaded document in onDocumentLoaded; showAnnotations executes it, so it must exist
     * before the loader reports success.
     */
    private ShowAnnotationsTask showAnnotationsTask;
    /**
     * Supplies the active event's person for the creator name and serves as the context for
     * PSPDFKit preferences.
     */
    private PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
    private PSPDFKitPreferences pspdfKitPreferences;
    /**
     * Set by the loader's success callback; it is then passed to ShowAnnotationsTask and, when
     * saving, to SaveAnnotationsTask.
     */
    private AnnotationsDocument annotationsDocument;

    /**
     * Set by saveConfiguration when the grid or search panel was open; restoreConfiguration reads
     * each flag and clears it.
     */
    private boolean restoreGridView;
    private boolean restoreSearchView;
    /**
     * Zero-based index of the page last reported by onPageChanged; it starts at the first page and
     * decides whether text highlighting is offered.
     */
    private int currentPagePosition = 0;

    @VisibleForTesting
    public void setPdfDocument(PdfDocument pdfDocument){
        this.pdfDocument = pdfDocument;
    }

    @VisibleForTesting
    public void setTrHelper (TrHelper trHelper){
        this.trHelper = trHelper;
    }

    @VisibleForTesting
    public boolean getRestoreGridView(){
        return this.restoreGridView;
    }

    @VisibleForTesting
    public boolean getRestoreSearchView(){
        return this.restoreSearchView;
    }

    @VisibleForTesting
    public void setRestoreGridView(boolean value){
        this.restoreGridView = value;
    }

    @VisibleForTesting
    public void setRestoreSearchView(boolean value){
        this.restoreSearchView = value;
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
    public LoadAnnotationDocumentTask getLoadAnnotationDocumentTask() {
        return this.loadAnnotationDocumentTask;
    }

    @VisibleForTesting
    public void setAnnotationsDocument(AnnotationsDocument annotationsDocument) {
        this.annotationsDocument = annotationsDocument;
    }

    @VisibleForTesting
    public void showErrorLog(String message){
        Timber.e(message);
    }

    @VisibleForTesting
    public PdfDocument getPdfDocument() {
        return this.pdfDocument;
    }

    @VisibleForTesting
    public void showWarningLog(String message){
        Timber.w(message);
    }

    /**
     * Guava checkNotNull throws NullPointerException with the given message if either argument is
     * null. No listeners or tasks exist until register runs.
     */
    public ShowPdfPresenter(@NonNull ShowPdfContract.View showPdfView,
                            @NonNull DocumentNavDoc navDocument) {
        this.showPdfView = checkNotNull(showPdfView, "ShowPdfView is NUll!");
        this.navDocument = checkNotNull(navDocument, "NavDocument is NULL!");
    }

    @Override
    public void register() {
        // setup runs first so the loader task exists before registerListeners lets callbacks such
        // as onDocumentLoaded reach this presenter.
        setup();
        registerListeners();
        loadToolbars();
    }

    @VisibleForTesting
    public void setup() {
        initTasks();
        initAnnotationCreator();
    }

    @VisibleForTesting
    public void initTasks() {
        loadAnnotationDocumentTask = new LoadAnnotationDocumentTask(this);
    }

    /**
     * Reads the active event's activated person without null checks, so an active event with an
     * activated person is a precondition whenever no creator is stored yet.
     */
    @VisibleForTesting
    public void initAnnotationCreator() {
        if (pspdfKitPreferences == null) {
            initPsPdfKitPreferences();
        }
        // The creator name is set only if none is stored yet. It joins first and last name with a
        // space, so "A" and "B" give "A B".
        if (!pspdfKitPreferences.isAnnotationCreatorSet()) {
            String fName = prireRoApplication.getActiveEvent().getActivatedPerson().getFName();
            String lName = prireRoApplication.getActiveEvent().getActivatedPerson().getLName();
            pspdfKitPreferences.setAnnotationCreator((fName + " " + lName));
        }
    }

    @VisibleForTesting
    public void initPsPdfKitPreferences() {
        // Uses the application object as the context for the PSPDFKit preferences.
        pspdfKitPreferences = PSPDFKitPreferences.get(prireRoApplication);
    }

    @VisibleForTesting
    public void registerListeners() {
        showPdfView.registerDocumentListener(this);
        showPdfView.registerAnnotationCreationModeChangeListener(this);
        showPdfView.registerAnnotationEditingModeChangeListener(this);
        showPdfView.registerTextSelectionModeChangeListener(this);
    }

    /**
     * Adds the toolbar first, then sets each feature from the nav document flags. Q&A and voting
     * are disabled in every case, and the title comes from the nav document.
     */
    @VisibleForTesting
    public void loadToolbars() {
        showPdfView.addToolbar();
        showOrHideToolbarGrid();
        showOrHideSearch();
        showOrHideSharing();
        showOrHideEdit();
        hideThumbnailBarWhenDisabled();
        disableQnA();
        disableVoting();
        setToolbarTitle();
    }

    /**
     * The grid is offered only when live slides and live voting are both off; for example, live
     * slides on with voting off disables it.
     */
    private void showOrHideToolbarGrid(){
        if ((!navDocument.isLiveSlidesEnabled() && !navDocument.isLiveVotingEnabled())){
            showPdfView.enableGrid();
        }else{
            showPdfView.disableGrid();
        }
    }

    private void showOrHideSearch() {
        if (navDocument.isTextSearchEnabled()){
            showPdfView.enableSearch();
        }else{
            showPdfView.disableSearch();
        }
    }

    private void showOrHideSharing() {
        if (navDocument.isFileSharingEnabled()){
            showPdfView.enableSharing();
        }else{
            showPdfView.disableSharing();
        }
    }

    /**
     * The same any-annotations flag also gates showing loaded annotations and saving in
     * onDocumentSave.
     */
    private void showOrHideEdit(){
        if (navDocument.isAnyAnnotationsAllowed()){
            showPdfView.enableEdit();
        }else{
            showPdfView.disableEdit();
        }
    }

    /**
     * This only hides the bar; with the page bar enabled it leaves the bar as it is, and
     * hideThumbnailBarWhenPdfHasOnePage can still hide it after loading.
     */
    @VisibleForTesting
    public void hideThumbnailBarWhenDisabled(){
        if (!navDocument.isPageBarEnabled()){
            showPdfView.hideThumbnailBar();
        }
    }

    private void disableQnA() {
        showPdfView.disableQnA();
    }

    private void disableVoting() {
        showPdfView.disableVoting();
    }

    private void setToolbarTitle(){
        showPdfView.setToolbarTitle(navDocument.getTitle());
    }

    /**
     * Teardown runs only when a document is loaded and has no unsaved changes; otherwise nothing
     * is unbound or unregistered. The save callbacks call it again after each save attempt.
     */
    @Override
    public void unregister() {
        if (pdfDocument != null && !pdfDocument.wasModified()) {
            unbindControllers();
            unloadToolbars();
            unregisterListeners();
        }
    }

    @VisibleForTesting
    public void unloadToolbars() {
        showPdfView.removeToolbar();
    }

    /**
     * Mirrors registerListeners, removing this presenter from the same four listener kinds.
     */
    @VisibleForTesting
    public void unregisterListeners() {
        showPdfView.unregisterDocumentListener(this);
        showPdfView.unregisterAnnotationCreationModeChangeListener(this);
        showPdfView.unregisterAnnotationEditingModeChangeListener(this);
        showPdfView.unregisterTextSelectionModeChangeListener(this);
    }

    @VisibleForTesting
    public void unbindControllers() {
        showPdfView.unbindAnnotationEditingController();
        showPdfView.unbindAnnotationCreationController();
        showPdfView.unbindTextSelectionController();
    }

    /**
     * The grid and creation panels are closed first, so after the toggle the search panel is at
     * most the only one of the three open.
     */
    @Override
    public void searchClicked() {
        showPdfView.hideGridView();
        showPdfView.hideCreationView();
        if (showPdfView.isSearchViewVisible()) {
            showPdfView.hideSearchView();
        } else {
            showPdfView.showSearchView();
        }
    }

    /**
     * Same pattern as searchClicked: search and creation close, then the grid toggles.
     */
    @Override
    public void gridClicked() {
        showPdfView.hideSearchView();
        showPdfView.hideCreationView();
        if (showPdfView.isGridViewVisible()) {
            showPdfView.hideGridView();
        } else {
            showPdfView.showGridView();
        }
    }

    /**
     * Opens the creation view with the toolbar hidden. Text highlighting is offered only when the
     * current page has text; a page whose text is empty disables it.
     */
    @Override
    public void editClicked() {
        showPdfView.hideSearchView();
        showPdfView.hideGridView();
        showPdfView.hideToolbar();
        showPdfView.showCreationView();
        if (pageContainsText()) {
            showPdfView.enableTextHighlight();
        } else {
            showPdfView.disableTextHighlight();
        }
    }

    /**
     * Returns false before any document is loaded; otherwise it checks the text of
     * currentPagePosition, which onPageChanged keeps current.
     */
    @VisibleForTesting
    public boolean pageContainsText() {
        return (pdfDocument != null && pdfDocument.getPageText(
                currentPagePosition).length() != 0);
    }

    /**
     * Pending changes are saved before sharing. If the document still reports modification
     * afterwards, the save is treated as failed and sharing stops. With no loaded document it
     * shares at once.
     */
    @Override
    public void shareClicked() {
        if (pdfDocument != null) {
            savePdfDocumentAnnotations(pdfDocument);
            if (pdfDocument.wasModified()) {
                showPdfView.showToastMessage("Cannot share document, saving failed!");
                return;
            }
        }
        showPdfView.showShareView(navDocument.getTitle());
    }

    /**
     * Closes the first visible panel in the order creation, grid, search and returns true to
     * consume the back press; it returns false when none is open.
     */
    @Override
    public boolean backClicked() {
        if (showPdfView.isCreationViewVisible()) {
            showPdfView.hideCreationView();
            return true;
        } else if (showPdfView.isGridViewVisible()) {
            showPdfView.hideGridView();
            return true;
        } else if (showPdfView.isSearchViewVisible()) {
            showPdfView.hideSearchView();
            return true;
        }
        return false;
    }

    /**
     * Flags are only set here, never cleared, so an earlier true flag survives until
     * restoreConfiguration consumes it. The creation view is closed instead of recorded.
     */
    @Override
    public void saveConfiguration() {
        if (showPdfView.isGridViewVisible()) {
            this.restoreGridView = true;
        }
        if (showPdfView.isSearchViewVisible()) {
            this.restoreSearchView = true;
        }
        if (showPdfView.isCreationViewVisible()) {
            showPdfView.hideCreationView();
        }
    }

    /**
     * Each recorded panel is reopened once and its flag cleared, so a second call does nothing.
     */
    @Override
    public void restoreConfiguration() {
        if (restoreGridView) {
            this.restoreGridView = false;
            showPdfView.showGridView();
        }
        if (restoreSearchView) {
            this.restoreSearchView = false;
            showPdfView.showSearchView();
        }
    }

    /**
     * The ShowAnnotationsTask is created before loadAnnotations starts the loader, because
     * showAnnotations executes it once the loader reports success.
     */
    @Override
    public void onDocumentLoaded(@NonNull PdfDocument pdfDocument) {
        showPdfView.setThumbnailBarDocument(pdfDocument);
        showPdfView.setModularSearchViewDocument(pdfDocument);
        showPdfView.setThumbnailGridDocument(pdfDocument);

        this.pdfDocument = pdfDocument;

        showAnnotationsTask = initAnnotationsTask(pdfDocument);

        loadAnnotations();
        hideThumbnailBarWhenPdfHasOnePage();
    }

    /**
     * The task gets this presenter as its callback, so its highlight, note and error results come
     * back to the callbacks at the end of this class.
     */
    @VisibleForTesting
    public ShowAnnotationsTask initAnnotationsTask(PdfDocument pdfDocument) {
        return new ShowAnnotationsTask(this, pdfDocument);
    }

    /**
     * The loader's result comes back through onAnnotationLoaderSuccess or onAnnotationLoaderError.
     */
    @VisibleForTesting
    public void loadAnnotations(){
        loadAnnotationDocumentTask.execute(navDocument);
    }

    /**
     * A one-page PDF hides the bar even when the page bar flag is on; two or more pages leave it
     * unchanged.
     */
    @VisibleForTesting
    public void hideThumbnailBarWhenPdfHasOnePage() {
        if (pdfDocument != null && pdfDocument.getPageCount() == ONE_PDF_PAGE) {
            showPdfView.hideThumbnailBar();
        }
    }

    /**
     * Returns true only when annotations are allowed and the document was modified. In that case
     * it first collects notes and highlights for the annotations document, then saves the PDF. An
     * unmodified document returns false silently; without annotation rights it returns false and
     * shows a toast.
     */
    @Override
    public boolean onDocumentSave(@NonNull PdfDocument pdfDocument, @NonNull DocumentSaveOptions options) {
        if (navDocument.isAnyAnnotationsAllowed()) {
            if (pdfDocument.wasModified()) {
                getAllAnnotationsAndStoreThem(pdfDocument);
                savePdfDocumentAnnotations(pdfDocument);
                return true;
            }
        } else {
            showPdfView.showToastMessage("Cannot save document, annotations are not allowed!");
        }
        return false;
    }

    /**
     * Returns no status and lets neither IOException nor the license exception escape, so callers
     * can only read wasModified.
     */
    @VisibleForTesting
    public void savePdfDocumentAnnotations(@NonNull PdfDocument pdfDocument) {
        try {
            pdfDocument.saveIfModified();
        } catch (IOException e) {
            // Save failures are only logged here. shareClicked checks wasModified afterwards.
            showErrorLog(e.getMessage());
        } catch (InvalidPSPDFKitLicenseException e) {
            showErrorLog(e.getMessage());
        }
    }

    /**
     * Queries only notes and highlights, gathers them into one list delivered on the main thread,
     * and starts a SaveAnnotationsTask with that list. The annotationsDocument field is read when
     * the list arrives, not when this method is called.
     */
    @VisibleForTesting
    public void getAllAnnotationsAndStoreThem(final PdfDocument pdfDocument){
        EnumSet<AnnotationType> annotationTypes = EnumSet.of(AnnotationType.NOTE, AnnotationType.HIGHLIGHT);

        pdfDocument.getAnnotationProvider().getAllAnnotationsOfType(annotationTypes).cast(Annotation.class)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Annotation>>() {
                    @Override
                    public void accept(List<Annotation> annotations) {
                        new SaveAnnotationsTask(annotations).execute(annotationsDocument);
                    }
                });
    }

    @Override
    public void onDocumentSaved(@NonNull PdfDocument pdfDocument) {
        // Every save outcome (saved, failed or cancelled) ends in unregister, which tears down
        // only if no unsaved changes remain.
        unregister();
    }

    @Override
    public void onDocumentSaveFailed(@NonNull PdfDocument pdfDocument, @NonNull Throwable exception) {
        showWarningLog("onDocumentSaveFailed: "+exception.getMessage());
        unregister();
    }

    @Override
    public void onDocumentSaveCancelled(PdfDocument document) {
        unregister();
    }

    @Override
    public boolean onPageClick(@NonNull PdfDocument pdfDocument, @IntRange(from = 0L) int pageIndex, @Nullable MotionEvent event, @Nullable PointF pagePosition, @Nullable Annotation clickedAnnotation) {
        // While the creation view is visible nothing toggles. Otherwise the toolbar and thumbnail
        // bar toggle. The tap is never consumed, so the viewer still processes it.
        if (!showPdfView.isCreationViewVisible()) {
            showOrHideToolbar();
            showOrHideThumbnailBar();
        }
        return false;
    }

    @VisibleForTesting
    public void showOrHideToolbar() {
        if (showPdfView.isToolbarVisible()) {
            showPdfView.hideToolbar();
        } else {
            showPdfView.showToolbar();
        }
    }

    @VisibleForTesting
    public void showOrHideThumbnailBar() {
        if (navDocument.isPageBarEnabled()){
            if (showPdfView.isThumbnailBarVisible()) {
                showPdfView.hideThumbnailBar();
            } else {
                showPdfView.showThumbnailBar();
            }
        }
    }

    /**
     * Stores the zero-based page index that pageContainsText later reads.
     */
    @Override
    public void onPageChanged(@NonNull PdfDocument pdfDocument, @IntRange(from = 0L) int pageIndex) {
        this.currentPagePosition = pageIndex;
    }

    /**
     * Each mode follows the same pairing: entering binds the controller to the view and hides the
     * toolbar, and exiting unbinds it and shows the toolbar again.
     */
    @Override
    public void onExitAnnotationCreationMode(@NonNull AnnotationCreationController annotationCreationController) {
        showPdfView.unbindAnnotationCreationController();
        showPdfView.showToolbar();
    }

    @Override
    public void onEnterAnnotationCreationMode(@NonNull AnnotationCreationController annotationCreationController) {
        showPdfView.bindAnnotationCreationController(annotationCreationController);
        showPdfView.hideToolbar();
    }

    @Override
    public void onExitAnnotationEditingMode(@NonNull AnnotationEditingController annotationEditingController) {
        showPdfView.unbindAnnotationEditingController();
        showPdfView.showToolbar();
    }

    /**
     * Unlike creation mode, editing and text selection also show the thumbnail bar, without
     * checking the page bar flag.
     */
    @Override
    public void onEnterAnnotationEditingMode(@NonNull AnnotationEditingController annotationEditingController) {
        showPdfView.bindAnnotationEditingController(annotationEditingController);
        showPdfView.hideToolbar();
        showPdfView.showThumbnailBar();
    }

    @Override
    public void onExitTextSelectionMode(@NonNull TextSelectionController textSelectionController) {
        showPdfView.unbindTextSelectionController();
        showPdfView.showToolbar();
    }

    @Override
    public void onEnterTextSelectionMode(@NonNull TextSelectionController textSelectionController) {
        showPdfView.bindTextSelectionController(textSelectionController);
        showPdfView.hideToolbar();
        showPdfView.showThumbnailBar();
    }

    /*
    Unused pspdfkit listener
     */

    @Override
    public void onChangeAnnotationCreationMode(@NonNull AnnotationCreationController annotationCreationController) {
        //Do nothing
    }

    @Override
    public void onChangeAnnotationEditingMode(@NonNull AnnotationEditingController annotationEditingController) {
        //Do nothing
    }

    /**
     * Returning false leaves clicks outside pages to the viewer.
     */
    @Override
    public boolean onDocumentClick() {
        return false;
    }

    /**
     * Load failures are ignored, so pdfDocument stays null and the null checks elsewhere apply.
     */
    @Override
    public void onDocumentLoadFailed(@NonNull Throwable exception) {
        //Do nothing
    }

    @Override
    public void onDocumentZoomed(@NonNull PdfDocument pdfDocument, @IntRange(from = 0L) int pageIndex, float scale) {
        //Do nothing
    }

    @Override
    public void onPageUpdated(@NonNull PdfDocument pdfDocument, int pageIndex) {
        //Do nothing
    }

    /*
    Simple task callbacks
     */

    @Override
    public void onAnnotationLoaderSuccess(AnnotationsDocument annotationsDocument) {
        // Stored before showing, since the save path later passes this same field to
        // SaveAnnotationsTask.
        this.annotationsDocument = annotationsDocument;
        showAnnotations();
    }

    /**
     * When no annotations are allowed, the loaded document is kept but nothing is drawn and a
     * toast appears.
     */
    @VisibleForTesting
    public void showAnnotations(){
        if(navDocument.isAnyAnnotationsAllowed()){
            showAnnotationsTask.execute(annotationsDocument);
        }else{
            showPdfView.showToastMessage("Annotations not allowed");
        }
    }

    @Override
    public void onAnnotationLoaderError(Throwable throwable) {
        // The localized message is looked up by the nav type's string and the document's i18n
        // data; the throwable is neither shown nor logged.
        String errorMessage = trHelper.findNative("annotations_loading_error", navDocument.getNavType().getNavString(), navDocument.getI18n());
        showPdfView.showToastMessage(errorMessage);
    }

    @Override
    public void onHighlightAnnotationLoaded(@NonNull HighlightAnnotation highlightAnnotation) {
        // Called once per loaded highlight. Each annotation is checked against its own type flag,
        // so with highlights allowed and notes disallowed, highlights appear while each note
        // brings a toast.
        checkNotNull(highlightAnnotation,"HighlightAnnotation is NULL!");
        if(navDocument.isHighlightAnnotationsAllowed()) {
            showPdfView.notifyAnnotationHasChanged(highlightAnnotation);
        }else{
            showPdfView.showToastMessage("HighlightAnnotations not allowed!");
        }
    }

    @Override
    public void onTextAnnotationLoaded(@NonNull NoteAnnotation noteAnnotation) {
        // Same check as for highlights, using the text annotation flag.
        checkNotNull(noteAnnotation, "NoteAnnotation is NULL!");
        if(navDocument.isTextAnnotationsAllowed()){
            showPdfView.notifyAnnotationHasChanged(noteAnnotation);
        }else{
            showPdfView.showToastMessage("TextAnnotations not allowed!");
        }
    }

    @Override
    public void onShowAnnotationsError(String errorMessage) {
        // The task's message is shown as given, without translation.
        showPdfView.showToastMessage(errorMessage);
    }
}
