/*
 * Extends the PDF library's PdfFragment to show one PDF read from a content URI. It acts as the
 * ShowPdfContract view, with a ShowPdfPresenter made in onCreate as its listener. onViewCreated
 * layers views over the pages: a bottom row of page buttons, a full-screen page grid, a top search
 * panel, a coordinator for contextual toolbars and a property inspector. The presenter is
 * registered and restored in onStart, saved in onPause and onConfigurationChanged, and
 * unregistered in onStop, which also removes the action-bar buttons. Toolbar clicks and back
 * presses are forwarded to the presenter.
 */
package com.prirero.android.pdf.showpdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.DocumentSource;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.providers.ContentResolverDataProvider;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.inspector.PropertyInspectorCoordinatorLayout;
import com.pspdfkit.ui.inspector.annotation.AnnotationCreationInspectorController;
import com.pspdfkit.ui.inspector.annotation.AnnotationEditingInspectorController;
import com.pspdfkit.ui.inspector.annotation.DefaultAnnotationCreationInspectorController;
import com.pspdfkit.ui.inspector.annotation.DefaultAnnotationEditingInspectorController;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.controller.TextSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.ui.special_mode.manager.TextSelectionManager;
import com.pspdfkit.ui.toolbar.AnnotationCreationToolbar;
import com.pspdfkit.ui.toolbar.AnnotationEditingToolbar;
import com.pspdfkit.ui.toolbar.TextSelectionToolbar;
import com.pspdfkit.ui.toolbar.ToolbarCoordinatorLayout;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.pdf.views.PdfToolbar;
import com.prirero.android.pdf.views.PdfToolbarImpl;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The plain PDF viewer: a PdfFragment acting as the ShowPdfContract view, with the action bar
 * buttons (search, grid, edit, share), a thumbnail bar (one button per page), a page grid and a
 * search panel. Toolbar clicks and back presses go to a ShowPdfPresenter.
 */
public class ShowPdfFragment extends PdfFragment implements PrireRoActivity.BackPressedListener,
        ShowPdfContract.View, PdfToolbar.PdfToolbarCallback {

    /**
     * These are keys of the arguments Bundle, written by newInstanceWithPdfFileUriAndNavDoc and
     * read back in onCreate.
     */
    static final String NAV_DOCUMENT_ARG = "nav_document_arg";
    static final String PDF_FILE_URI_ARG = "pdf_file_uri_arg";

    /**
     * Set in onCreate, so the lifecycle, click and back methods that follow call it without a null
     * check.
     */
    private ShowPdfContract.UserActionsListener userActionsListener;
    /**
     * Stays null until addToolbar runs with an action bar present. Each enable and disable method
     * checks it and does nothing before then.
     */
    private PdfToolbarImpl pdfToolbar;
    /**
     * Kept so removeToolbar can detach it from whatever parent the action bar placed it in.
     */
    private View actionBarButtonView;
    private Uri pdfFileUri;
    /**
     * Remembered so onCreateOptionsMenu can put the title back each time the menu is rebuilt.
     */
    private String toolbarTitle = "";
    /**
     * Gates bindTextSelectionController: while this is false, a text selection gets no contextual
     * toolbar.
     */
    private boolean textHighlightEnabled;

    /**
     * These views and controllers exist only after onViewCreated. The bind and unbind methods
     * check them for null, so calls that arrive earlier do nothing.
     */
    private ToolbarCoordinatorLayout toolbarCoordinatorLayout;
    private AnnotationCreationInspectorController annotationCreationInspectorController;
    private AnnotationEditingInspectorController annotationEditingInspectorController;
    private AnnotationCreationToolbar annotationCreationToolbar;
    private AnnotationEditingToolbar annotationEditingToolbar;
    private TextSelectionToolbar textSelectionToolbar;

    private HorizontalScrollView thumbnailBar;
    private LinearLayout thumbnailBarItems;
    private ScrollView gridView;
    private GridLayout gridItems;
    private LinearLayout searchView;
    /**
     * No view backs the creation panel. This flag only records whether showCreationView was the
     * last of the show and hide pair to run.
     */
    private boolean creationViewVisible;

    public static ShowPdfFragment newInstanceWithPdfFileUriAndNavDoc(@NonNull Uri pdfFileUri, @NonNull NavDoc navDocument) {
        checkNotNull(pdfFileUri, "PdfFileUri is NULL!");
        checkNotNull(navDocument, "NavDocument is NULL!");

        Bundle arguments = new Bundle();
        arguments.putSerializable(NAV_DOCUMENT_ARG, navDocument);
        // The URI is Parcelable and the nav doc Serializable, so each goes in through its own
        // Bundle method.
        arguments.putParcelable(PDF_FILE_URI_ARG, pdfFileUri);

        ShowPdfFragment fragment = new ShowPdfFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory accepts any NavDoc, but this cast requires a DocumentNavDoc. Any other
        // subclass throws ClassCastException here.
        DocumentNavDoc navDocument = (DocumentNavDoc) getArguments().getSerializable(NAV_DOCUMENT_ARG);
        userActionsListener = new ShowPdfPresenter(this, navDocument);
        pdfFileUri = getArguments().getParcelable(PDF_FILE_URI_ARG);
        // Set once the URI has been read back, so the PdfFragment reads the PDF from that URI
        // through the content resolver.
        setCustomPdfSource(new DocumentSource(new ContentResolverDataProvider(pdfFileUri)));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The overlays are added to the PdfFragment's own root view, above the pages, in the order
        // below, so later ones draw over earlier ones.
        ViewGroup root = (ViewGroup) view;
        view.setBackgroundColor(getResources().getColor(android.R.color.background_light));

        // This bottom strip of page buttons is visible from the start and is filled by
        // setThumbnailBarDocument.
        thumbnailBar = new HorizontalScrollView(getContext());
        thumbnailBarItems = new LinearLayout(getContext());
        thumbnailBarItems.setOrientation(LinearLayout.HORIZONTAL);
        thumbnailBar.addView(thumbnailBarItems);
        root.addView(thumbnailBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        gridView = new ScrollView(getContext());
        gridView.setBackgroundColor(getResources().getColor(android.R.color.background_light));
        gridItems = new GridLayout(getContext());
        // Uses three columns; for example, a 7-page document gives rows of 3, 3 and 1 buttons.
        gridItems.setColumnCount(3);
        gridView.addView(gridItems);
        // The grid and the search panel start hidden; only the show and hide methods change that.
        gridView.setVisibility(View.GONE);
        root.addView(gridView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        searchView = new LinearLayout(getContext());
        searchView.setOrientation(LinearLayout.VERTICAL);
        searchView.setBackgroundColor(getResources().getColor(android.R.color.background_light));
        EditText searchField = new EditText(getContext());
        searchField.setSingleLine(true);
        searchView.addView(searchField);
        searchView.setVisibility(View.GONE);
        root.addView(searchView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        FrameLayout toolbarContainer = new FrameLayout(getContext());
        toolbarContainer.setId(R.id.pspdf_toolbar_coordinator_container_id);
        toolbarCoordinatorLayout = new ToolbarCoordinatorLayout(getContext());
        toolbarContainer.addView(toolbarCoordinatorLayout);
        root.addView(toolbarContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The three contextual toolbars are made only here. The bind methods hand them to the
        // coordinator one at a time.
        annotationCreationToolbar = new AnnotationCreationToolbar(getContext());
        annotationEditingToolbar = new AnnotationEditingToolbar(getContext());
        textSelectionToolbar = new TextSelectionToolbar(getContext());

        // Both inspector controllers share this one layout. It is added last, so it draws above
        // every other overlay.
        PropertyInspectorCoordinatorLayout inspectorLayout = new PropertyInspectorCoordinatorLayout(getContext());
        root.addView(inspectorLayout);
        annotationEditingInspectorController = new DefaultAnnotationEditingInspectorController(getContext(), inspectorLayout);
        annotationCreationInspectorController = new DefaultAnnotationCreationInspectorController(getContext(), inspectorLayout);

        // Without this, onCreateOptionsMenu is not called, and it is what clears the menu and
        // restores the title.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers first, then the back listener, then restores, so the restored state reaches a
        // presenter that is already registered.
        userActionsListener.register();
        ((PrireRoActivity) getActivity()).registerBackPressedListener(this);
        userActionsListener.restoreConfiguration();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the presenter's state for the restore in the next onStart.
        userActionsListener.saveConfiguration();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart and also detaches the action-bar buttons. They come back only when
        // addToolbar is called again.
        userActionsListener.unregister();
        ((PrireRoActivity) getActivity()).removeBackPressedListener(this);
        removeToolbar();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Saves the presenter's state when the fragment receives a configuration change.
        userActionsListener.saveConfiguration();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the inflated items, so buttons come only from the custom action-bar view, then
        // reapplies the remembered title.
        menu.clear();
        setToolbarTitle(toolbarTitle);
    }

    @Override
    public boolean onBackPressed() {
        // The presenter alone decides the answer to the back press.
        return userActionsListener.backClicked();
    }

    // region toolbar

    private ActionBar getActionBar() {
        // Requires the host activity to be a PrireRoActivity. The action bar it returns may be
        // null, and every caller here checks for that.
        return ((PrireRoActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void addToolbar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowCustomEnabled(true);
        // Each call makes a fresh PdfToolbarImpl and view, and setCustomView puts that view in
        // place of the previous one.
        pdfToolbar = new PdfToolbarImpl(this);
        actionBarButtonView = pdfToolbar.getView(getActivity().getLayoutInflater());
        actionBar.setCustomView(actionBarButtonView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    @Override
    public void removeToolbar() {
        // Only detaches the view. pdfToolbar stays set, so enable and disable calls still reach
        // the detached buttons until addToolbar replaces them.
        if (actionBarButtonView != null && actionBarButtonView.getParent() != null) {
            ((ViewGroup) actionBarButtonView.getParent()).removeView(actionBarButtonView);
        }
    }

    @Override
    public void showToolbar() {
        if (getActionBar() != null) getActionBar().show();
    }

    @Override
    public void hideToolbar() {
        if (getActionBar() != null) getActionBar().hide();
    }

    @Override
    public boolean isToolbarVisible() {
        // Reports false when there is no action bar.
        return getActionBar() != null && getActionBar().isShowing();
    }

    @Override
    public void setToolbarTitle(@NonNull String title) {
        // Stores the title before the action-bar check, so it is kept even when no action bar
        // exists yet. A null from a caller becomes "".
        toolbarTitle = title != null ? title : "";
        if (getActionBar() != null) {
            getActionBar().setTitle(toolbarTitle);
        }
    }

    @Override
    public void enableGrid() {
        // Like each enable and disable method below, this only toggles a button of the current
        // PdfToolbarImpl and does nothing before addToolbar.
        if (pdfToolbar != null) pdfToolbar.showGrid();
    }

    @Override
    public void disableGrid() {
        if (pdfToolbar != null) pdfToolbar.hideGrid();
    }

    @Override
    public void enableSearch() {
        if (pdfToolbar != null) pdfToolbar.showSearch();
    }

    @Override
    public void disableSearch() {
        if (pdfToolbar != null) pdfToolbar.hideSearch();
    }

    @Override
    public void enableSharing() {
        if (pdfToolbar != null) pdfToolbar.showSharing();
    }

    @Override
    public void disableSharing() {
        if (pdfToolbar != null) pdfToolbar.hideSharing();
    }

    @Override
    public void enableEdit() {
        if (pdfToolbar != null) pdfToolbar.showEdit();
    }

    @Override
    public void disableEdit() {
        if (pdfToolbar != null) pdfToolbar.hideEdit();
    }

    @Override
    public void enableQnA() {
        if (pdfToolbar != null) pdfToolbar.showQnA();
    }

    @Override
    public void disableQnA() {
        if (pdfToolbar != null) pdfToolbar.hideQnA();
    }

    @Override
    public void enableVoting() {
        if (pdfToolbar != null) pdfToolbar.showVoting();
    }

    @Override
    public void disableVoting() {
        if (pdfToolbar != null) pdfToolbar.hideVoting();
    }

    @Override
    public void enableTextHighlight() {
        // This only records the choice. It takes effect at the next bindTextSelectionController,
        // and a selection toolbar already on screen stays.
        textHighlightEnabled = true;
    }

    @Override
    public void disableTextHighlight() {
        textHighlightEnabled = false;
    }

    @Override
    public void onSearchClicked() {
        // The PdfToolbar callbacks pass each click straight to the presenter, which decides what
        // follows.
        userActionsListener.searchClicked();
    }

    @Override
    public void onGridClicked() {
        userActionsListener.gridClicked();
    }

    @Override
    public void onEditClicked() {
        userActionsListener.editClicked();
    }

    @Override
    public void onShareClicked() {
        userActionsListener.shareClicked();
    }

    @Override
    public void onQnAClicked() {
        // Not offered by the plain viewer.
    }

    @Override
    public void onVotingClicked() {
        // Not offered by the plain viewer.
    }

    // endregion

    // region panels

    @Override
    public void showThumbnailBar() {
        // The show and hide methods need onViewCreated to have run. The is...Visible checks
        // instead return false before then.
        thumbnailBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideThumbnailBar() {
        thumbnailBar.setVisibility(View.GONE);
    }

    @Override
    public boolean isThumbnailBarVisible() {
        return thumbnailBar != null && thumbnailBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showGridView() {
        gridView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideGridView() {
        gridView.setVisibility(View.GONE);
    }

    @Override
    public boolean isGridViewVisible() {
        return gridView != null && gridView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showSearchView() {
        searchView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSearchView() {
        searchView.setVisibility(View.GONE);
    }

    @Override
    public boolean isSearchViewVisible() {
        return searchView != null && searchView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showCreationView() {
        creationViewVisible = true;
        // The flag is set before entering the PdfFragment's annotation creation mode, so
        // isCreationViewVisible already reports true as the mode starts.
        enterAnnotationCreationMode();
    }

    @Override
    public void hideCreationView() {
        creationViewVisible = false;
        // Clears the flag before leaving the active mode, so isCreationViewVisible reads false
        // from here on.
        exitCurrentlyActiveMode();
    }

    @Override
    public boolean isCreationViewVisible() {
        return creationViewVisible;
    }

    @Override
    public void setThumbnailBarDocument(PdfDocument document) {
        // Bar buttons leave the bar as it is, while grid buttons also close the grid once a page
        // is chosen.
        fillPageButtons(thumbnailBarItems, document, false);
    }

    @Override
    public void setThumbnailGridDocument(PdfDocument document) {
        fillPageButtons(gridItems, document, true);
    }

    @Override
    public void setModularSearchViewDocument(PdfDocument document) {
        // Page text cannot be extracted, so the search panel has nothing to look through.
    }

    private void fillPageButtons(ViewGroup container, PdfDocument document, boolean closeGridOnClick) {
        // Before onViewCreated the containers are null, and nothing happens.
        if (container == null) {
            return;
        }
        // Old buttons are removed first, so a new or null document never leaves buttons from an
        // earlier one.
        container.removeAllViews();
        if (document == null) {
            return;
        }
        for (int i = 0; i < document.getPageCount(); i++) {
            // A final copy of the loop index, so each button's listener keeps its own page.
            final int page = i;
            Button button = new Button(getContext());
            // Labels are 1-based while page indices are 0-based, so the button labelled 1 opens
            // index 0.
            button.setText(String.valueOf(i + 1));
            button.setOnClickListener(v -> {
                setPageIndex(page, true);
                if (closeGridOnClick) {
                    hideGridView();
                }
            });
            container.addView(button);
        }
    }

    // endregion

    @Override
    public void showShareView(String title) {
        // With no URI there is nothing to share, and no chooser opens.
        if (pdfFileUri == null) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, pdfFileUri);
        // The read grant lets the app chosen in the chooser open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, title));
    }

    @Override
    public void showToastMessage(@NonNull String message) {
        if (getActivity() == null) {
            return; // left before a task's answer came
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    // region controllers

    @Override
    public void bindAnnotationCreationController(AnnotationCreationController controller) {
        if (annotationCreationInspectorController != null) {
            // The inspector is bound even when the toolbar cannot be shown, so annotation
            // properties still reach it.
            annotationCreationInspectorController.bindAnnotationCreationController(controller);
        }
        if (annotationCreationToolbar != null && toolbarCoordinatorLayout != null) {
            annotationCreationToolbar.bindController(controller);
            toolbarCoordinatorLayout.displayContextualToolbar(annotationCreationToolbar, true);
        }
    }

    @Override
    public void unbindAnnotationCreationController() {
        if (toolbarCoordinatorLayout != null) {
            // Removes whichever contextual toolbar is shown, then unbinds. The toolbar and
            // inspector fields are set whenever the coordinator is, because onViewCreated creates
            // them together.
            toolbarCoordinatorLayout.removeContextualToolbar(true);
            annotationCreationToolbar.unbindController();
            annotationCreationInspectorController.unbindAnnotationCreationController();
        }
    }

    @Override
    public void bindAnnotationEditingController(AnnotationEditingController controller) {
        if (annotationEditingInspectorController != null) {
            annotationEditingInspectorController.bindAnnotationEditingController(controller);
        }
        if (annotationEditingToolbar != null && toolbarCoordinatorLayout != null) {
            annotationEditingToolbar.bindController(controller);
            toolbarCoordinatorLayout.displayContextualToolbar(annotationEditingToolbar, true);
        }
    }

    @Override
    public void unbindAnnotationEditingController() {
        if (toolbarCoordinatorLayout != null) {
            toolbarCoordinatorLayout.removeContextualToolbar(true);
            annotationEditingToolbar.unbindController();
            annotationEditingInspectorController.unbindAnnotationEditingController();
        }
    }

    @Override
    public void bindTextSelectionController(TextSelectionController controller) {
        // With highlighting off, a selection shows no toolbar. unbindTextSelectionController still
        // removes the current contextual toolbar.
        if (!textHighlightEnabled) {
            return;
        }
        if (textSelectionToolbar != null && toolbarCoordinatorLayout != null) {
            textSelectionToolbar.bindController(controller);
            toolbarCoordinatorLayout.displayContextualToolbar(textSelectionToolbar, true);
        }
    }

    @Override
    public void unbindTextSelectionController() {
        if (toolbarCoordinatorLayout != null) {
            // This removes whichever contextual toolbar is displayed, which may not be the
            // selection toolbar.
            toolbarCoordinatorLayout.removeContextualToolbar(true);
            textSelectionToolbar.unbindController();
        }
    }

    // endregion

    // region listeners

    @Override
    public void registerDocumentListener(@NonNull DocumentListener listener) {
        // Each register and unregister method here calls the matching PdfFragment add or remove
        // method with the same listener.
        addDocumentListener(listener);
    }

    @Override
    public void unregisterDocumentListener(@NonNull DocumentListener listener) {
        removeDocumentListener(listener);
    }

    @Override
    public void registerAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener) {
        addOnAnnotationCreationModeChangeListener(listener);
    }

    @Override
    public void unregisterAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener) {
        removeOnAnnotationCreationModeChangeListener(listener);
    }

    @Override
    public void registerAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener) {
        addOnAnnotationEditingModeChangeListener(listener);
    }

    @Override
    public void unregisterAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener) {
        removeOnAnnotationEditingModeChangeListener(listener);
    }

    @Override
    public void registerTextSelectionModeChangeListener(@NonNull TextSelectionManager.OnTextSelectionModeChangeListener listener) {
        addOnTextSelectionModeChangeListener(listener);
    }

    @Override
    public void unregisterTextSelectionModeChangeListener(@NonNull TextSelectionManager.OnTextSelectionModeChangeListener listener) {
        removeOnTextSelectionModeChangeListener(listener);
    }

    @Override
    public void notifyAnnotationHasChanged(@NonNull Annotation annotation) {
        // The override only exposes PdfFragment's own method through the ShowPdfContract view.
        super.notifyAnnotationHasChanged(annotation);
    }

    // endregion
}
