/*
 * Shows a titled list dialog whose rows come from a ModelAdapter and reports the tapped row to a
 * listener. Before the dialog is created, the caller must call setModelAdapter and setListener and
 * put a title under TITLE_ARG in the arguments. onCreateDialog checks both collaborators and then
 * builds an AlertDialog. In that dialog the clicked position is looked up through the adapter and
 * passed on to the listener.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.common.base.Verify;
import com.prirero.android.adapters.listviews.ModelAdapter;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

public class ReplierPickerDialog extends DialogFragment {

    public static final String TITLE_ARG = "title";

    private ReplierPickerDialogListener replierPickerDialogListener;

    private ModelAdapter modelAdapter;

    public interface ReplierPickerDialogListener {
        void onItemSelected(BaseRowInfo item);
    }

    public void setModelAdapter(ModelAdapter modelAdapter) {
        this.modelAdapter = modelAdapter;
    }

    public void setListener(ReplierPickerDialogListener listener) {
        this.replierPickerDialogListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments() must already be set; if the title key is absent the dialog simply has no
        // title.
        String title = getArguments().getString(TITLE_ARG);

        // Verify.verifyNotNull throws a VerifyException with this message, so a missing setter
        // call fails at creation rather than on the first click.
        Verify.verifyNotNull(replierPickerDialogListener,
                "ReplierPickerDialogListener is NULL!");

        Verify.verifyNotNull(modelAdapter,
                "ModelAdapter is NULL!");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the adapter position of the tapped row, so the cast relies on the
                // adapter holding BaseRowInfo items.
                BaseRowInfo item = (BaseRowInfo) modelAdapter.getItem(which);
                replierPickerDialogListener.onItemSelected(item);
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setAdapter(modelAdapter, listener)
                .create();
    }

}
