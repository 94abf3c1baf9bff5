/*
 * Declares the two sides of the note screen. The view reports user actions to NotePresenter. The
 * presenter drives the view back through NoteView, for example to pick or share an image, toggle
 * the media bar, change menu items or show the keyboard.
 */
package com.prirero.android.notes;

import android.net.Uri;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.prirero.android.notes.model.NoteDocument;

/**
 * What the note screen (note_nav) and its presenter offer each other.
 */
public interface NotesContract {

    /**
     * The view calls these methods when the user acts; only backButtonPressed returns a value, and
     * false leaves back handling to the caller.
     */
    interface NotePresenter {

        void uiReady();

        void editTextFocused();

        void editTextChanged(@NonNull Editable s, @NonNull EditText editText);

        void loadMenu();

        /**
         * @return true when the presenter consumed the back press
         */
        boolean backButtonPressed();

        void notesLayoutClicked();

        void galleryClicked();

        void shareImageClicked(@NonNull NoteDocument.ImageNoteElement selectedImage);

        void deleteOnEmptyEditText();

        void saveEventually();

        void addImage(@NonNull Uri imageUri);
    }

    interface NoteView {

        void requestImageFromGallery();

        void shareImage(@NonNull Uri imageUri);

        void showMediaBar();

        void hideMediaBar();

        void updateHintLabels();

        /**
         * Together with getChildCount, lets the presenter walk the view's children by index, from
         * 0 to getChildCount() minus 1.
         */
        View getChildAt(int i);

        int getChildCount();

        void removeImageView(long imageTag);

        void removeView(@NonNull View view);

        void removeViewAt(int position);

        boolean isOpenedFromResult();

        void initMenuItems();

        void enableDeleteNoteMenuItem();

        void disableDeleteNoteMenuItem();

        void themeMenu();

        void showKeyboard(@NonNull View view);

        void hideKeyboard();
    }
}
