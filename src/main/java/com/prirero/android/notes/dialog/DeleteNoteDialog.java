/*
 * Shows an alert asking to confirm deleting a note, with message and button texts from
 * TrHelper.find. The delete button calls the listener given to setListener, while cancel or
 * dismissing does nothing. The listener is a plain field kept outside the fragment's saved state,
 * so on a recreated instance the owner must call setListener again for confirmations to reach it.
 */
package com.prirero.android.notes.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirero.android.helpers.TrHelper;

/**
 * Asks the user to confirm deleting the note; the listener is told on confirmation only.
 */
public class DeleteNoteDialog extends DialogFragment {

    public interface DeleteNoteDialogListener {
        void onNoteRemoveConfirmed();
    }

    @Nullable
    private DeleteNoteDialogListener listener;

    public void setListener(@Nullable DeleteNoteDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        TrHelper trHelper = TrHelper.getInstance();
        return new AlertDialog.Builder(requireActivity())
                .setMessage(trHelper.find("note_nav.delete_note_message"))
                .setPositiveButton(trHelper.find("general.delete"), (dialog, which) -> {
                    // With no listener set, confirming only closes the dialog.
                    if (listener != null) {
                        listener.onNoteRemoveConfirmed();
                    }
                })
                .setNegativeButton(trHelper.find("general.cancel"), null)
                .create();
    }
}
