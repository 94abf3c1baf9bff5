/*
 * Adds a second button to SimpleDialog and runs caller-supplied listeners for the yes and no
 * choices. showSelf records the listeners before delegating, so they are in place when
 * onBuilderConstructed runs at dialog creation.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

public class YesNoDialog extends SimpleDialog {
    /**
     * Both default to the no-op listener, so each button always has one.
     */
    private DialogInterface.OnClickListener onYesListener = emptyListener;
    private DialogInterface.OnClickListener onNoListener = emptyListener;

    @Override
    protected void onBuilderConstructed(AlertDialog.Builder builder) {
        builder.setPositiveButton(trHelper.findBundled("general.ok"), onYesListener);
        builder.setNegativeButton(trHelper.findBundled("general.cancel"), onNoListener);
    }

    public void showSelf(String title, String message, DialogInterface.OnClickListener onYesListener) {
        showSelf(title, message, onYesListener, null);
    }

    public void showSelf(String title, String message, DialogInterface.OnClickListener onYesListener, DialogInterface.OnClickListener onNoListener) {
        // A null argument keeps the earlier listener or the no-op default.
        if (onYesListener != null)
            this.onYesListener = onYesListener;

        if (onNoListener != null)
            this.onNoListener = onNoListener;

        super.showSelf(title, message);
    }

    @NonNull
    @Override
    protected String getDialogPrefixName() {
        return "yes_no_dialog";
    }
}
