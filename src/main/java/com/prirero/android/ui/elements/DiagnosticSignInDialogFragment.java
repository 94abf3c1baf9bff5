/*
 * Shows a password field inside an alert dialog and compares the typed text with a string resource
 * when OK is pressed. The listener is handed over in newInstance and kept only in a field, so
 * onCreate closes a fragment the system recreates without one. Cancel and a failed match both just
 * close the dialog.
 */
package com.prirero.android.ui.elements;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirero.android.R;

/**
 * Asks for the diagnostics password. The listener is told only when the typed text matches; a
 * wrong password closes the dialog with a short message.
 */
public class DiagnosticSignInDialogFragment extends DialogFragment {

    public interface PasswordMatchListener {
        void onPasswordMatched();
    }

    private PasswordMatchListener listener;

    public static DiagnosticSignInDialogFragment newInstance(PasswordMatchListener listener) {
        DiagnosticSignInDialogFragment fragment = new DiagnosticSignInDialogFragment();
        // Stored in a field and not in the arguments, so it is lost when the fragment is
        // recreated; onCreate relies on that null.
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText passwordField = new EditText(getActivity());
        // The password variation hides the typed characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setHint(R.string.ui_diagnostic_password_hint);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.ui_diagnostic_sign_in_title)
                .setView(passwordField)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String typed = passwordField.getText().toString();
                    // The match is exact and case-sensitive with no trimming, so an extra space
                    // before or after the password fails.
                    if (typed.equals(getString(R.string.ui_diagnostic_password))) {
                        // A fragment built without a listener still checks the password, but a
                        // match does nothing.
                        if (listener != null) {
                            listener.onPasswordMatched();
                        }
                    } else {
                        Toast.makeText(requireActivity(), R.string.ui_diagnostic_wrong_password, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is a live object and cannot be restored, so a recreated dialog closes.
        if (savedInstanceState != null && listener == null) {
            dismissAllowingStateLoss();
        }
    }
}
