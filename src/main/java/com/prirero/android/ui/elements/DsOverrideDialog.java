/*
 * Shows a URL field prefilled from the arguments and reports the result through one of two
 * listener callbacks. The OK handler and onDismiss share the urlSet flag: OK sets it before
 * calling onNewDsSet, and the dismiss that follows then skips onCancelled. Every other way out,
 * including OK on blank text, ends in onCancelled.
 */
package com.prirero.android.ui.elements;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirero.android.R;

/**
 * Asks for the URL of the directory service to use instead of the built-in one, prefilled with the
 * current override. An empty URL or any way of leaving the dialog other than OK counts as
 * cancelled.
 */
public class DsOverrideDialog extends DialogFragment {

    private static final String ARG_URL = "url";

    public interface DsOverrideListener {
        void onNewDsSet(String url);

        void onCancelled();
    }

    private DsOverrideListener listener;
    /**
     * Tells onDismiss, which also runs after OK, whether onNewDsSet has already been called; it is
     * not saved, so it starts false on each new fragment instance.
     */
    private boolean urlSet = false;

    public static DsOverrideDialog newInstance(String currentUrl, DsOverrideListener listener) {
        DsOverrideDialog dialog = new DsOverrideDialog();
        Bundle args = new Bundle();
        args.putString(ARG_URL, currentUrl);
        dialog.setArguments(args);
        // The listener is kept only in a field, so a fragment the system recreates has none and
        // calls neither callback.
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText urlField = new EditText(getActivity());
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlField.setSingleLine(true);
        urlField.setHint(R.string.ui_ds_override_hint);
        if (getArguments() != null) {
            // A missing or null URL argument leaves the field empty.
            urlField.setText(getArguments().getString(ARG_URL, ""));
        }

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.ui_ds_override_title)
                .setView(urlField)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Trimmed first, so input of only spaces counts as empty and leaves urlSet
                    // false, which makes onDismiss report a cancel.
                    String url = urlField.getText().toString().trim();
                    if (!url.isEmpty() && listener != null) {
                        // Set before the callback, so the flag is already true when the dialog is
                        // dismissed after the click.
                        urlSet = true;
                        listener.onNewDsSet(url);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for Cancel, back, outside touches and a blank OK alike; a successful OK is skipped
        // through urlSet.
        if (!urlSet && listener != null) {
            listener.onCancelled();
        }
    }
}
