/*
 * Declares the two sides of the live-slides PDF screen. View lists what the screen can be told to
 * do, such as toolbar, feature toggles, page display, messages and the edit panel, and how
 * PSPDFKit listeners and controllers are attached to it. UserActionsListener lists the user
 * actions and setup calls that drive the screen. Neither interface holds state.
 */
package com.prirero.android.pdf.liveslides;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.controller.TextSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.ui.special_mode.manager.TextSelectionManager;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;

import java.util.List;

public interface LiveSlidesContract {

    /**
     * Listener methods come in register/unregister pairs over PSPDFKit's AnnotationManager,
     * TextSelectionManager and DocumentListener types, so each attachment has a matching detach
     * call taking the same listener.
     */
    interface View {
        void showToolbar();

        void hideToolbar();

        boolean isToolbarVisible();

        void addToolbar();

        void removeToolbar();

        void showVotingFragment(@NonNull VoteCommentNavDoc voteCommentNavDoc);

        void setToolbarTitle(@NonNull String title);

        void registerAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener);

        void unregisterAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener);

        void registerAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener);

        void unregisterAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener);

        void registerTextSelectionModeChangeListener(@NonNull TextSelectionManager.OnTextSelectionModeChangeListener listener);

        void unregisterTextSelectionModeChangeListener(@NonNull TextSelectionManager.OnTextSelectionModeChangeListener listener);

        void registerDocumentListener(@NonNull DocumentListener listener);

        void unregisterDocumentListener(@NonNull DocumentListener listener);

        /**
         * Each toolbar feature (edit, search, grid, voting, Q&A and sharing) has its own
         * disable/enable pair, so each can be switched on or off without the others.
         */
        void disableEdit();

        void enableEdit();

        void disableSearch();

        void enableSearch();

        void disableGrid();

        void enableGrid();

        void disableVoting();

        void enableVoting();

        void disableQnA();

        void enableQnA();

        void disableSharing();

        void enableSharing();

        void bindAnnotationEditingController(AnnotationEditingController annotationEditingController);

        void unbindAnnotationEditingController();

        boolean isEditViewVisible();

        void hideEditView();

        void showEditView();

        void bindAnnotationCreationController(AnnotationCreationController annotationCreationController);

        void unbindAnnotationCreationController();

        void notifyAnnotationHasChanged(@NonNull Annotation annotation);

        /**
         * Page display and navigation are driven from outside: showPage jumps to a given page
         * number, and executeNavEvents receives a whole list of NavEvent objects at once.
         */
        void showPage(int pageNumber);

        void executeNavEvents(@NonNull List<NavEvent> navEventList);

        void showToastMessage(@NonNull String message);

        void bindTextSelectionController(TextSelectionController textSelectionController);

        void unbindTextSelectionController();

    }

    /**
     * backClicked is the only action that returns a value, a boolean handed back to its caller.
     * startPageMonitoring/stopPageMonitoring and register/unregister come as opposing pairs, and
     * saveConfiguration stands alone.
     */
    interface UserActionsListener {
        void editClicked();

        void questionAndAnswerClicked();

        void votingClicked();

        boolean backClicked();

        void startPageMonitoring();

        void stopPageMonitoring();

        void register();

        void unregister();

        void saveConfiguration();
    }

}
