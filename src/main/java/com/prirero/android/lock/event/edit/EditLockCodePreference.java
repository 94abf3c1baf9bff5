/*
 * Preference that owns a single edit-lock dialog fragment and acts as the view for
 * EditLockPresenter. It sends the typed values from the OK button to the presenter, and passes the
 * presenter's errors, hide request and toast on to the dialog or the screen.
 */
package com.prirero.android.lock.event.edit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.DialogPreference;

import com.prirero.android.R;
import com.prirero.android.lock.data.LockFieldType;
import com.prirero.android.lock.event.data.Injection;

public class EditLockCodePreference extends DialogPreference implements EditLockContract.View {

    private EditLockContract.UserActionListener userActionListener;
    private EditLockCodeDialog editLockCodeDialog;
    private boolean showDigitKeyboard;
    private boolean showAppLockAlert;

    public EditLockCodePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The presenter's constructor may call showAppLockAlert and showDigitKeyboard at once,
        // setting the flags that initDialog then copies. Calling initDialog before this line would
        // always pass false.
        userActionListener = new EditLockPresenter(Injection.provideLockDataRepository(), this);

        setDialogLayoutResource(R.layout.edit_lock_code_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        initDialog();
    }

    private void initDialog() {
        editLockCodeDialog = new EditLockCodeDialog();
        Bundle bundle = new Bundle();
        // The key comes from the XML attributes already applied by the super constructor.
        bundle.putString(EditLockCodeDialog.KEY_ARG, getKey());
        bundle.putBoolean(EditLockCodeDialog.SHOW_DIGIT_KEYBOARD_ARG, showDigitKeyboard);
        bundle.putBoolean(EditLockCodeDialog.SHOW_APP_LOCK_ALERT_ARG, showAppLockAlert);
        editLockCodeDialog.setArguments(bundle);
    }

    /**
     * Always the fragment built in the constructor, with its flags fixed at that time.
     */
    public EditLockCodeDialog getDialog() {
        return editLockCodeDialog;
    }

    public void onOkPressed(String oldPassword, String newPassword, String confirmPassword) {
        // The presenter validates synchronously and may call showError or clearErrors on this view
        // before returning.
        userActionListener.savePassword(oldPassword, newPassword, confirmPassword);
    }

    @Override
    public void hide() {
        // Dismisses the fragment after a successful save; this reaches
        // EditLockCodeDialog.onDismiss again.
        editLockCodeDialog.dismiss();
    }

    @Override
    public void showDigitKeyboard() {
        showDigitKeyboard = true;
    }

    @Override
    public void showAppLockAlert() {
        showAppLockAlert = true;
    }

    @Override
    public void showError(LockFieldType lockFieldType, String errorMessage) {
        editLockCodeDialog.showError(lockFieldType, errorMessage);
    }

    @Override
    public void clearErrors() {
        editLockCodeDialog.clearErrors();
    }

    @Override
    public void showToastMessage(final String message) {
        // Posted to the main looper so the toast works even when the save callback arrives on
        // another thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
