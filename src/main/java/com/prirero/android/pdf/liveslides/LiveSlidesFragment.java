/*
 * Shows a slide PDF from a content Uri in a horizontally scrolling, single-page PDF fragment, and
 * acts as the passive view for a presenter. Toolbar clicks, the back key and lifecycle events go
 * to the presenter. The presenter calls back to turn pages, switch toolbar buttons, show toasts,
 * run nav events and bind the library's annotation and text-selection controllers to contextual
 * toolbars. Instances must come from the factory so the arguments carry the nav document, file Uri
 * and configuration. The presenter is made in onCreate, registered in onStart, saves configuration
 * in onPause and on configuration changes, and is unregistered in onStop.
 */
package com.prirero.android.pdf.liveslides;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.document.DocumentSource;
import com.pspdfkit.document.providers.ContentResolverDataProvider;
import com.pspdfkit.document.providers.DataProvider;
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
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.pdf.views.PdfToolbar;
import com.prirero.android.pdf.views.PdfToolbarImpl;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Besides being the PDF fragment, it is the activity's back-press listener, the presenter's view
 * and the callback target of its own action-bar toolbar.
 */
public class LiveSlidesFragment extends PdfFragment implements PrireRoActivity.BackPressedListener,
        LiveSlidesContract.View, PdfToolbar.PdfToolbarCallback {

    /**
     * Argument key for the serialized nav document; onCreate reads it back and casts it to
     * DocumentNavDoc.
     */
    static final String NAV_DOCUMENT_ARG = "nav_document_arg";
    /**
     * Argument key for the PDF content Uri that onCreate turns into the document source.
     */
    static final String PDF_FILE_URI_ARG = "pdf_file_uri_arg";

    // Constants for restoring the Fragment state
    static final String PSPDFKIT_P_ARG = "PSPDFKit.P";
    /**
     * The factory writes null lists under this key and the one before it, so the base fragment is
     * given no earlier runtime or signature state.
     */
    static final String PSPDFKIT_CONTENT_SIGNATURES_ARG = "PSPDFKit.ContentSignatures";
    /**
     * Argument key under which the factory stores the built PdfConfiguration for the base
     * fragment.
     */
    static final String PSPDFKIT_CONFIGURATION_ARG = "PSPDFKit.Configuration";

    /**
     * Set only in addToolbar; every enable and disable method below dereferences it, so the
     * presenter must add the toolbar before toggling buttons.
     */
    private PdfToolbarImpl pdfToolbar;
    /**
     * Custom view placed in the support action bar by addToolbar and detached again by
     * removeToolbar.
     */
    private View actionBarButtonView;

    /**
     * Read from the arguments in onCreate and wrapped in a ContentResolverDataProvider.
     */
    private Uri pdfFileUri;
    /**
     * Last title passed to setToolbarTitle, applied again each time the options menu is rebuilt.
     */
    private String toolbarTitle;
    /**
     * Static, so all instances share it and each factory call overwrites it with a newly built
     * configuration.
     */
    private static PdfConfiguration pspdfConfiguration;

    /**
     * Presenter created in onCreate with this fragment as its view; most lifecycle and click
     * handlers only forward to it.
     */
    private LiveSlidesContract.UserActionsListener userActionsListener;

    /**
     * Created in addToolbarCoordinator; hosts whichever contextual toolbar is bound and tells
     * isEditViewVisible whether one is showing.
     */
    private ToolbarCoordinatorLayout toolbarCoordinatorLayout;

    /**
     * This controller and the editing one below both drive the same
     * PropertyInspectorCoordinatorLayout built in addToolbarCoordinator.
     */
    private AnnotationCreationInspectorController annotationCreationInspectorController;
    private AnnotationEditingInspectorController annotationEditingInspectorController;


    /**
     * These three toolbars are built once with the view and are shown only while their controller
     * is bound.
     */
    private AnnotationCreationToolbar annotationCreationToolbar;
    private AnnotationEditingToolbar annotationEditingToolbar;
    private TextSelectionToolbar textSelectionToolbar;

    // “Factory” method for this class.
    public static LiveSlidesFragment newInstanceWithPdfFileUriAndNavDoc(
            @NonNull Uri pdfFileUri, @NonNull NavDoc navDocument) {
        // checkNotNull throws NullPointerException with the given message, so a null argument
        // fails before any configuration is built.
        checkNotNull(pdfFileUri, "PdfFileUri is NULL!");
        checkNotNull(navDocument, "LegacyNavDocument is NULL!");

        // Builds a horizontal, single-page layout fitted to the screen, with a bounce on zooming
        // out.
        PdfConfiguration.Builder builder = new PdfConfiguration.Builder();
        builder.scrollDirection(PageScrollDirection.HORIZONTAL);
        // Turning off last-page restore leaves page choice to the fragment and presenter, which
        // can move pages through showPage.
        builder.restoreLastViewedPage(false);
        builder.zoomOutBounce(true);
        builder.layoutMode(PageLayoutMode.SINGLE);
        builder.fitMode(PageFitMode.FIT_TO_SCREEN);
        // Only highlight and note annotations can be edited; other annotation types stay
        // read-only.
        builder.editableAnnotationTypes(Arrays.asList(AnnotationType.HIGHLIGHT, AnnotationType.NOTE));

        // Stored in the static field as well as in the arguments below.
        pspdfConfiguration = builder.build();

        // PSPDFKit state must not be restored!
        List<String> restoredContentSignaturesState = null;
        // Both lists stay null; casting null to ArrayList always succeeds, so null is what gets
        // stored under the two keys.
        List<String> restoredRunTimeState = null;

        // Finally we create our new instance and set its arguments.
        Bundle arguments = new Bundle();
        // A null list stored here means no saved state is handed to the base fragment.
        arguments.putStringArrayList(PSPDFKIT_P_ARG, (ArrayList<String>) restoredRunTimeState);
        arguments.putStringArrayList(PSPDFKIT_CONTENT_SIGNATURES_ARG, (ArrayList<String>) restoredContentSignaturesState);
        arguments.putParcelable(PSPDFKIT_CONFIGURATION_ARG, pspdfConfiguration);

        // Actual live slides arguments.
        arguments.putSerializable(NAV_DOCUMENT_ARG, navDocument);
        // Uri is Parcelable, so it goes in as a parcelable next to the serializable nav document.
        arguments.putParcelable(PDF_FILE_URI_ARG, pdfFileUri);

        LiveSlidesFragment liveSlidesFragment = new LiveSlidesFragment();
        // Arguments set here survive fragment recreation, which is why onCreate reads everything
        // from them rather than from fields.
        liveSlidesFragment.setArguments(arguments);

        return liveSlidesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the NavDoc handed to the factory is another subtype, such
        // as a VoteCommentNavDoc.
        DocumentNavDoc navDocument = (DocumentNavDoc) getArguments().getSerializable(NAV_DOCUMENT_ARG);

        // Create User Actions Listener and initialise it with LiveSlides “View” and corresponding LegacyNavDocument.
        userActionsListener = new LiveSlidesPresenter(this, navDocument);

        // Retrieve PDF file Uri passed as user argument.
        pdfFileUri = getArguments().getParcelable(PDF_FILE_URI_ARG);

        // DataProvider tells library how to find the content, here through the content resolver.
        DataProvider dataProvider = new ContentResolverDataProvider(pdfFileUri);

        // Create document source for this data provider and set it to the PDF fragment.
        DocumentSource documentSource = new DocumentSource(dataProvider);
        // Set in onCreate, before the view exists, so the base fragment loads its document from
        // this source.
        setCustomPdfSource(documentSource);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds the toolbar overlays on top of the view the base fragment has just built.
        addToolbarCoordinator(view);
        view.setBackgroundColor(getResources().getColor(android.R.color.background_light));
        // Without this flag onCreateOptionsMenu is never called and the saved title would not be
        // applied again.
        setHasOptionsMenu(true);
    }

    /**
     * Adds two children to the root view, which must be a ViewGroup: a full-size FrameLayout
     * holding the ToolbarCoordinatorLayout, then a PropertyInspectorCoordinatorLayout. Until this
     * runs the toolbars, coordinator and inspector controllers are null, which the bind methods
     * check for.
     */
    private void addToolbarCoordinator(View view) {
        FrameLayout toolbarCoordinatorLayoutContainer = new FrameLayout(getContext());
        // Gives the container an id from the app's resources.
        toolbarCoordinatorLayoutContainer.setId(R.id.pspdf_toolbar_coordinator_container_id);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        toolbarCoordinatorLayout = new ToolbarCoordinatorLayout(getContext());
        // The coordinator fills the container, and the container fills the root view through
        // layoutParams.
        toolbarCoordinatorLayoutContainer.addView(toolbarCoordinatorLayout);
        ((ViewGroup) view).addView(toolbarCoordinatorLayoutContainer, layoutParams);
        // The toolbars are created here but are attached only when a controller is bound and the
        // coordinator displays them.
        annotationCreationToolbar = new AnnotationCreationToolbar(getContext());
        textSelectionToolbar = new TextSelectionToolbar(getContext());
        annotationEditingToolbar = new AnnotationEditingToolbar(getContext());

        // Added after the toolbar container and given elevation, so property inspectors draw above
        // the pages and the contextual toolbars.
        View contextualToolbarContainer = new PropertyInspectorCoordinatorLayout(getContext());
        contextualToolbarContainer.setElevation(16.0F);
        ((ViewGroup)view).addView(contextualToolbarContainer);

        // Both controllers share the same inspector layout, so creation and editing inspectors
        // appear in one place.
        annotationEditingInspectorController = new DefaultAnnotationEditingInspectorController(getContext(), (PropertyInspectorCoordinatorLayout) contextualToolbarContainer);
        annotationCreationInspectorController = new DefaultAnnotationCreationInspectorController(getContext(), (PropertyInspectorCoordinatorLayout) contextualToolbarContainer);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration comes before page monitoring, and onStop undoes the four steps in the same
        // order.
        userActionsListener.register();
        userActionsListener.startPageMonitoring();
        registerBackPressedListener();
        hideSlidingPaneLayoutIfVisible();
    }

    /**
     * The host activity must be a PrireRoActivity, otherwise this cast throws ClassCastException.
     */
    private void registerBackPressedListener() {
        ((PrireRoActivity) getActivity()).registerBackPressedListener(this);
    }

    /**
     * Hides the activity's sliding pane while slides are visible; onStop shows it again.
     * Activities whose layout has no such view are skipped by the null check.
     */
    private void hideSlidingPaneLayoutIfVisible() {
        View slidingPanelLayout = getActivity().findViewById(R.id.sliding_pane_layout);

        if (slidingPanelLayout != null) {
            slidingPanelLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Saving in onPause makes the configuration persist even if the fragment is later
        // destroyed without reaching onStop.
        super.onPause();

        // Save fragment configuration.
        userActionsListener.saveConfiguration();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirrors onStart, so the presenter stops receiving events and the pane reappears when the
        // fragment is no longer visible.
        userActionsListener.unregister();
        userActionsListener.stopPageMonitoring();
        unregisterBackPressedListener();
        showSlidingPaneLayoutIfPresent();
    }

    private void unregisterBackPressedListener() {
        ((PrireRoActivity) getActivity()).removeBackPressedListener(this);
    }

    private void showSlidingPaneLayoutIfPresent() {
        View slidingPanelLayout = getActivity().findViewById(R.id.sliding_pane_layout);

        if (slidingPanelLayout != null) {
            slidingPanelLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears every item added so far, including the base fragment's, so the action bar shows
        // only the title and the custom toolbar view.
        menu.clear();

        // Applies the saved title again, because rebuilding the menu comes after the presenter may
        // already have set it.
        setToolbarTitle(toolbarTitle);
    }

    @Override
    public boolean isToolbarVisible() {
        // Requires the host PrireRoActivity to have a support action bar.
        return ((PrireRoActivity) getActivity()).getSupportActionBar().isShowing();
    }

    @Override
    public void showToolbar() {
        ((PrireRoActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public void hideToolbar() {
        ((PrireRoActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void addToolbar() {
        ((PrireRoActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The toolbar reports clicks back through this fragment's PdfToolbarCallback methods,
        // which forward them to the presenter.
        pdfToolbar = new PdfToolbarImpl(this);

        // Inflated with the activity's inflater and placed at wrap-content size, right-aligned and
        // vertically centred in the action bar.
        actionBarButtonView = pdfToolbar.getView(getActivity().getLayoutInflater());
        ((PrireRoActivity) getActivity()).getSupportActionBar()
                .setCustomView(actionBarButtonView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    @Override
    public void removeToolbar() {
        // Skipped when addToolbar was never called; otherwise the view is detached from whatever
        // parent the action bar gave it.
        if (actionBarButtonView != null) {
            ViewGroup parent = (ViewGroup) actionBarButtonView.getParent();
            parent.removeView(actionBarButtonView);
        }
    }

    @Override
    public void setToolbarTitle(@NonNull String title) {
        // Rejects null before the title is stored, so a null title never reaches the action bar.
        checkNotNull(title, "Toolbar title is NULL!");

        // Save title for later use inside onCreateOptionsMenu.
        toolbarTitle = title;
        ((PrireRoActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * The three toolbar clicks here and below do nothing, even if the matching buttons are shown.
     */
    @Override
    public void onGridClicked() {
        // Not supported in LiveSlides.
    }

    @Override
    public void onSearchClicked() {
        // Not supported in LiveSlides.
    }

    @Override
    public void onShareClicked() {
        // Not supported in LiveSlides.
    }

    @Override
    public void enableGrid() {
        // Each of these toggle methods passes one presenter decision straight to the matching show
        // or hide call on the toolbar.
        pdfToolbar.showGrid();
    }

    @Override
    public void disableGrid() {
        pdfToolbar.hideGrid();
    }

    @Override
    public void enableSearch() {
        pdfToolbar.showSearch();
    }

    @Override
    public void disableSearch() {
        pdfToolbar.hideSearch();
    }

    @Override
    public void enableSharing() {
        pdfToolbar.showSharing();
    }

    @Override
    public void disableSharing() {
        pdfToolbar.hideSharing();
    }

    @Override
    public void enableEdit() {
        pdfToolbar.showEdit();
    }

    @Override
    public void disableEdit() {
        pdfToolbar.hideEdit();
    }

    @Override
    public void enableQnA() {
        pdfToolbar.showQnA();
    }

    @Override
    public void disableQnA() {
        pdfToolbar.hideQnA();
    }

    @Override
    public void enableVoting() {
        pdfToolbar.showVoting();
    }

    @Override
    public void disableVoting() {
        pdfToolbar.hideVoting();
    }

    @Override
    public void showPage(int pageIndex) {
        // The second argument asks the base fragment to animate the page change.
        setPageIndex(pageIndex, true);
    }

    @Override
    public boolean isEditViewVisible() {
        // True while any contextual toolbar is shown, including the text-selection toolbar, not
        // only annotation creation.
        return toolbarCoordinatorLayout.isDisplayingContextualToolbar();
    }

    @Override
    public void showEditView() {
        // Entering creation mode makes the library call bindAnnotationCreationController, which
        // shows the creation toolbar.
        enterAnnotationCreationMode();
    }

    @Override
    public void hideEditView() {
        // Leaving the active mode brings the matching unbind call, which removes the contextual
        // toolbar.
        exitCurrentlyActiveMode();
    }

    @Override
    public void showToastMessage(@NonNull String message) {
        // Presenter answers can arrive after the fragment has left its activity; the message is
        // then dropped.
        if (getActivity() == null) {
            return; // left before a task's answer came
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void executeNavEvents(@NonNull List<NavEvent> events) {
        checkNotNull(events, "NavEvent list is NULL!");

        // Each target is handled on its own: a failure while rendering, parsing or running it is
        // logged and the loop goes on to the next event.
        for (NavEvent event : events) {
            try {
                // The target is rendered as a Mustache template with a fresh RenderValues and only
                // then parsed as a PrireRoUri.
                PrireRoUri prireRoUri = PrireRoUri.parse(MustacheHelper.execute(event.getTarget(), new RenderValues()));
                // The parsed function runs with this fragment as its context.
                prireRoUri.getFunction().execute(this);
            } catch (Exception e) {
                PrireRoLog.e("LiveSlidesFragment", "Unable to execute nav event: " + event.getTarget(), e);
            }
        }
    }

    @Override
    public void showVotingFragment(@NonNull VoteCommentNavDoc voteCommentNavDoc) {
        checkNotNull(voteCommentNavDoc, "VoteCommentNavDoc is NULL!");

        // The voting screen is a NavFragment built from the vote document and added through
        // FragmentHelper under the document's id.
        FragmentHelper.addTopFragment(NavFragment.createNavFragment(voteCommentNavDoc), voteCommentNavDoc.getId(), true);
    }

    @Override
    public void onEditClicked() {
        // The edit, Q&A and voting clicks only tell the presenter; it decides what to show in
        // response.
        userActionsListener.editClicked();
    }

    @Override
    public void onQnAClicked() {
        userActionsListener.questionAndAnswerClicked();
    }

    @Override
    public void onVotingClicked() {
        userActionsListener.votingClicked();
    }

    @Override
    public void bindAnnotationCreationController(AnnotationCreationController controller) {
        // Guards let a bind that comes before addToolbarCoordinator do nothing instead of
        // throwing.
        if (annotationCreationInspectorController != null) {
            annotationCreationInspectorController.bindAnnotationCreationController(controller);
        }

        if (annotationCreationToolbar != null && toolbarCoordinatorLayout != null) {
            annotationCreationToolbar.bindController(controller);
            // Binds the controller first, then displays the toolbar with animation so it opens in
            // the right state.
            toolbarCoordinatorLayout.displayContextualToolbar(annotationCreationToolbar, true);
        }
    }

    @Override
    public void unbindAnnotationCreationController() {
        // Unlike bind, unbind has no null guards and assumes the views from addToolbarCoordinator
        // exist; the toolbar is removed before the controllers are unbound.
        toolbarCoordinatorLayout.removeContextualToolbar(true);
        annotationCreationToolbar.unbindController();
        annotationCreationInspectorController.unbindAnnotationCreationController();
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
        toolbarCoordinatorLayout.removeContextualToolbar(true);
        annotationEditingToolbar.unbindController();
        annotationEditingInspectorController.unbindAnnotationEditingController();
    }

    @Override
    public void bindTextSelectionController(TextSelectionController controller) {
        // Text selection has no property inspector, so only the toolbar is bound here.
        if (textSelectionToolbar != null && toolbarCoordinatorLayout != null) {
            textSelectionToolbar.bindController(controller);
            toolbarCoordinatorLayout.displayContextualToolbar(textSelectionToolbar, true);
        }
    }

    @Override
    public void unbindTextSelectionController() {
        toolbarCoordinatorLayout.removeContextualToolbar(true);
        textSelectionToolbar.unbindController();
    }

    @Override
    public void registerDocumentListener(@NonNull DocumentListener documentListener) {
        // The register and unregister pairs here and below pass presenter listeners straight to
        // the base fragment's own add and remove methods.
        addDocumentListener(documentListener);
    }

    @Override
    public void unregisterDocumentListener(@NonNull DocumentListener documentListener) {
        removeDocumentListener(documentListener);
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
    public boolean onBackPressed() {
        // Returns whatever the presenter decides, letting it consume the back press, for example
        // to leave an active mode.
        return userActionsListener.backClicked();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Saves configuration again on rotation and similar changes, in addition to the save in
        // onPause.
        userActionsListener.saveConfiguration();
    }

}
