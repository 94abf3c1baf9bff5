package com.prirero.android.lock.app.reset;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.app.data.Injection;
import com.prirero.android.lock.app.managers.ResetAppDataManager;
import com.prirero.android.lock.app.show.ShowLockContract;
import com.prirero.android.lock.app.show.ShowLockPresenter;

/**
 * "Forgotten code" confirmation over the app lock. Confirming uses up the remaining attempts, so
 * the lock sends the recovery mail to the user's accounts and switches to its reset mode, as it
 * does after the last wrong code.
 */
public class ResetLockDialog extends DialogFragment {

    private static final String TITLE_TEXT = "app_lock.label.forgotten_password";
    private static final String MESSAGE_TEXT = "app_lock.forgot_password.message";

    public static ResetLockDialog newInstance() {
        return new ResetLockDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        TrHelper trHelper = TrHelper.getInstance();
        return new AlertDialog.Builder(requireContext())
                .setTitle(trHelper.findBundled(TITLE_TEXT))
                .setMessage(trHelper.findBundled(MESSAGE_TEXT))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> requestRecovery())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dismiss())
                .create();
    }

    private void requestRecovery() {
        Fragment lockFragment = getParentFragment();
        if (lockFragment instanceof ShowLockContract.View) {
            ResetAppDataManager.getInstance().saveNumOfLeftAttempts(0);
            ShowLockPresenter presenter = new ShowLockPresenter(
                    Injection.provideLockDataRepository(),
                    Injection.provideDocumentRepository(),
                    (ShowLockContract.View) lockFragment);
            // The properties are cached by the shared repository once the lock has shown, so they
            // are set before the attempts are read.
            presenter.loadLockProperties();
            presenter.sendRecoverEmailAndUpdateUiIfNoAttemptsLeft();
        }
    }
}
