/*
 * Reuses NewAnnotationDialog's edit field, title and text watcher, but swaps in edit buttons. OK
 * sends the edited text to onEditOkButton, and the negative button calls onEditCancelButton. The
 * neutral Cancel only closes the dialog. The inherited watcher and onDismiss still call the base
 * listener, so both setNewAnnotationListener and setEditAnnotationListener must be called before
 * use.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.common.base.Preconditions;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.ui.views.FastRenderingEditText.FastRenderingEditText;

public class EditAnnotationDialog extends NewAnnotationDialog {
    private EditAnnotationDialogListener editAnnotationDialogListener;

    public void setEditAnnotationListener(EditAnnotationDialogListener editAnnotationDialogListener) {
        this.editAnnotationDialogListener = editAnnotationDialogListener;
    }

    @Override protected AlertDialog.Builder getDialogBuilder(final FastRenderingEditText editText) {
        final EditAnnotationDialog dialog = this;
        // Setting the positive and neutral buttons again on the parent's builder replaces its
        // handlers, so onOkButton and onCancelButton of the base listener are never called from
        // this dialog.
        return super.getDialogBuilder(editText)
                .setNeutralButton(TrHelper.getInstance().find("general.cancel"), (DialogInterface dialogInterface, int which) -> { })
                .setNegativeButton(TrHelper.getInstance().find("general.delete"), (DialogInterface dialogInterface, int which) -> {

                    // delete the annotation
                    Preconditions.checkNotNull(dialog.editAnnotationDialogListener, "EditAnnotationDialogListener is NULL!");
                    dialog.editAnnotationDialogListener.onEditCancelButton();

                })
                .setPositiveButton(TrHelper.getInstance().find("general.ok"), (DialogInterface dialogInterface, int which) -> {
                    // update annotations using editText.getText()
                    Preconditions.checkNotNull(dialog.editAnnotationDialogListener, "EditAnnotationDialogListener is NULL!");
                    dialog.editAnnotationDialogListener.onEditOkButton(editText.getText().toString());
        });
    }

    public interface EditAnnotationDialogListener {
        void onEditOkButton(String text);
        void onEditCancelButton();
    }
}
