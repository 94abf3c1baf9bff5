/*
 * Dialog fragment for changing the lock code, with fields for the old code, the new code and a
 * confirmation. Its arguments switch the new-code fields to numeric entry, or hide all fields
 * behind an app-lock notice. The button pressed is recorded in onClick and acted on in onDismiss.
 * After OK, the typed values go to the owning EditLockCodePreference, which runs the presenter's
 * checks. If a check calls showError, the dialog is shown again and the dismissal is abandoned, so
 * the user can correct the input.
 */
package com.prirero.android.lock.event.edit;

import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.R;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.data.LockFieldType;

public class EditLockCodeDialog extends PreferenceDialogFragmentCompat implements DialogPreference.TargetFragment {
    public static final String KEY_ARG = "key";
    private static final String SUBTITLE_TEXT = "event_lock.label.subtitle";
    private static final String PASSWORD_OLD_HINT_TEXT = "event_lock.label.old_password";
    private static final String PASSWORD_NEW_HINT_TEXT = "event_lock.label.new_password";
    private static final String PASSWORD_CONFIRM_HINT_TEXT = "event_lock.label.confirm_new_password";
    /**
     * Shown exactly as written, not looked up through TrHelper like the other labels.
     */
    private static final String APP_LOCK_ENABLED_ERROR_MSG = "App lock is set, event lock is disabled";

    private boolean showAppLockAlert;
    private TextInputLayout oldPasswordTextInputLayout;
    private TextInputLayout newPasswordTextInputLayout;
    private TextInputLayout newPasswordConfirmTextInputLayout;
    private TextInputEditText oldPasswordTextInputEditText;
    private TextInputEditText newPasswordTextInputEditText;
    private TextInputEditText newPasswordConfirmTextInputEditText;
    /**
     * Last button constant seen in onClick. 0 means none, since Android's button constants are
     * negative (BUTTON_POSITIVE is -1).
     */
    private int whichButtonClicked;
    /**
     * Captured in onDismiss so that showError can show the same dialog again.
     */
    private AlertDialog alertDialog;
    private TextView editLockSubtitleTextView;

    public static final String SHOW_DIGIT_KEYBOARD_ARG = "showDigitKeyboard";
    public static final String SHOW_APP_LOCK_ALERT_ARG = "showAppLockAlert";
    private boolean showDigitKeyboard;

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Arguments are set by EditLockCodePreference.initDialog and must be present, or
        // getArguments() returns null here.
        showDigitKeyboard = getArguments().getBoolean(SHOW_DIGIT_KEYBOARD_ARG);
        showAppLockAlert = getArguments().getBoolean(SHOW_APP_LOCK_ALERT_ARG);
        oldPasswordTextInputLayout = view.findViewById(R.id.oldPasswordTextInputLayout);
        newPasswordTextInputLayout = view.findViewById(R.id.newPasswordTextInputLayout);
        newPasswordConfirmTextInputLayout = view.findViewById(R.id.newPasswordConfirmTextInputLayout);
        oldPasswordTextInputEditText = view.findViewById(R.id.oldPasswordTextInputEditText);
        newPasswordTextInputEditText = view.findViewById(R.id.newPasswordTextInputEditText);
        newPasswordConfirmTextInputEditText = view.findViewById(R.id.newPasswordConfirmTextInputEditText);
        editLockSubtitleTextView = view.findViewById(R.id.event_lock_subtitle);
        // Order matters: the translations write the normal subtitle, then showAppLockAlert may
        // overwrite it with the notice. Reversed, the notice would be lost.
        setI18NTranslations();
        useDigitKeyboard();
        showAppLockAlert();
    }

    private void useDigitKeyboard() {
        // In both branches the old-code field stays a text password; only the new and confirm
        // fields switch to digits.
        if (showDigitKeyboard) {
            oldPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            oldPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // A plain number input type does not hide digits, so the transformation method is set
            // to mask them.
            newPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            newPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            newPasswordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            oldPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            oldPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPasswordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void showAppLockAlert() {
        // Hides all three inputs; onDismiss then skips validation entirely.
        if (showAppLockAlert) {
            oldPasswordTextInputLayout.setVisibility(View.GONE);
            newPasswordTextInputLayout.setVisibility(View.GONE);
            newPasswordConfirmTextInputLayout.setVisibility(View.GONE);
            editLockSubtitleTextView.setText(APP_LOCK_ENABLED_ERROR_MSG);
        }
    }

    private void setI18NTranslations() {
        TrHelper TR = TrHelper.getInstance();
        oldPasswordTextInputLayout.setHint(TR.find(PASSWORD_OLD_HINT_TEXT));
        newPasswordTextInputLayout.setHint(TR.find(PASSWORD_NEW_HINT_TEXT));
        newPasswordConfirmTextInputLayout.setHint(TR.find(PASSWORD_CONFIRM_HINT_TEXT));
        editLockSubtitleTextView.setText(TR.find(SUBTITLE_TEXT));
    }

    /**
     * Left empty because saving is driven from onDismiss, where the dialog can be kept open on
     * errors.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {

    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // Kept as well as passed to super, because onDismiss needs the button after the click has
        // been handled.
        this.whichButtonClicked = which;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        alertDialog = (AlertDialog) dialog;
        if (!showAppLockAlert) {
            // Cancel, back or a touch outside never records BUTTON_POSITIVE, so nothing is
            // validated or saved.
            if (whichButtonClicked == DialogInterface.BUTTON_POSITIVE) {
                String oldPassword = oldPasswordTextInputEditText.getText().toString();
                String newPassword = newPasswordTextInputEditText.getText().toString();
                String confirmPassword = newPasswordConfirmTextInputEditText.getText().toString();
                ((EditLockCodePreference) getPreference()).onOkPressed(oldPassword, newPassword, confirmPassword);
                // Validation runs synchronously inside onOkPressed. For example, a wrong old code
                // calls showError, which calls alertDialog.show(), so the dialog is showing here
                // and dismissal is skipped.
                if (alertDialog.isShowing()) {
                    // Shown again with its error (showError): the dialog stays, waiting for the next button.
                    whichButtonClicked = 0;
                    return;
                }
            }
        }
        // Reached on cancel, with the app-lock notice, or when no check failed. In the last case
        // the save itself finishes later.
        super.onDismiss(dialog);
    }

    @Override
    public Preference findPreference(CharSequence key) {
        // Returns this dialog's own preference whatever key is asked for.
        return getPreference();
    }

    public void showError(LockFieldType lockFieldType, String errorMessage) {
        // No default branch: any other field type only shows the dialog again, with no message.
        switch (lockFieldType) {
            case OLD_PASSWORD:
                oldPasswordTextInputLayout.setErrorEnabled(true);
                oldPasswordTextInputLayout.setError(errorMessage);
                break;
            case PASSWORD:
                newPasswordTextInputLayout.setErrorEnabled(true);
                newPasswordTextInputLayout.setError(errorMessage);
                break;
            case CONFIRM_PASSWORD:
                newPasswordConfirmTextInputLayout.setErrorEnabled(true);
                newPasswordConfirmTextInputLayout.setError(errorMessage);
                break;
        }
        // Null until the first onDismiss, so errors shown before then only set field texts.
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    public void clearErrors() {
        // Disables error display on all three fields and blanks their texts, so no earlier message
        // remains.
        oldPasswordTextInputLayout.setErrorEnabled(false);
        oldPasswordTextInputLayout.setError("");

        newPasswordTextInputLayout.setErrorEnabled(false);
        newPasswordTextInputLayout.setError("");

        newPasswordConfirmTextInputLayout.setErrorEnabled(false);
        newPasswordConfirmTextInputLayout.setError("");
    }
}
