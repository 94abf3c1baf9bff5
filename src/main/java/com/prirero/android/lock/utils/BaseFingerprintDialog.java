/*
 * A dialog that prompts for a fingerprint and listens for one only between onResume and onPause,
 * through the platform FingerprintManager on API 23 and above. The cancellationSignal field is the
 * shared state: it is non-null exactly while a session is running, so starting twice is skipped
 * and stopping cancels the running session. Outcomes of the session are written into the dialog's
 * message text, and only a successful match reaches the subclass hook. Texts come from translate,
 * which subclasses may override.
 */
package com.prirero.android.lock.utils;

import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.helpers.TrHelper;

import timber.log.Timber;

/**
 * Fingerprint prompt shared by the app lock and the event lock. It listens for a fingerprint while
 * resumed; a recognised finger calls {@link #onFingerprintAuthenticated()}, which the lock
 * specific subclass implements.
 */
public abstract class BaseFingerprintDialog extends DialogFragment {

    /**
     * Tag used by show(FragmentManager), so the dialog can be found again under this name.
     */
    public static final String FRAGMENT_TAG = "fingerprint_dialog";

    /**
     * Non-null while a fingerprint session is running; it is cleared whenever the session ends or
     * is cancelled.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Kept so showMessage can replace the message text; it is null until onCreateDialog has run.
     */
    private AlertDialog alertDialog;

    /**
     * Translation key prefix, "app_lock" or "event_lock".
     */
    protected abstract String getTranslationSection();

    /**
     * Runs on the main thread once a fingerprint was recognised.
     */
    protected abstract void onFingerprintAuthenticated();

    public void show(@NonNull FragmentManager fragmentManager) {
        show(fragmentManager, FRAGMENT_TAG);
    }

    public void hide() {
        stopListening();
        // Dismisses only while attached to a fragment manager; state loss is allowed so hide also
        // works after the host has saved its state.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        alertDialog = new AlertDialog.Builder(requireContext())
                .setTitle(translate("label.fingerprint"))
                .setMessage(translate("message.fingerprint_touch"))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> hide())
                .create();
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    private void startListening() {
        // Below API 23 nothing listens; a non-null signal means a session is already running and
        // must not be started twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || cancellationSignal != null) {
            return;
        }
        FingerprintManager fingerprintManager =
                (FingerprintManager) requireContext().getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            // With no hardware or no enrolled finger, only a message is shown and no signal is
            // created, so the next resume checks again.
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()
                    || !fingerprintManager.hasEnrolledFingerprints()) {
                showMessage(translate("error.fingerprint_not_available"));
                return;
            }
            cancellationSignal = new CancellationSignal();
            // No crypto object and flag 0, so a match only unlocks and nothing is encrypted; the
            // signal lets stopListening cancel the session.
            fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    // The session is finished, so the signal is cleared before the hook runs; a
                    // later resume can then start a new one.
                    cancellationSignal = null;
                    onFingerprintAuthenticated();
                }

                @Override
                public void onAuthenticationFailed() {
                    // A finger that does not match keeps the session running, so the signal is
                    // left as it is.
                    showMessage(translate("error.fingerprint_not_recognized"));
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // An error ends the session, cancellations from stopListening included, so the
                    // signal is cleared to allow a restart.
                    cancellationSignal = null;
                    if (errString != null) {
                        showMessage(errString.toString());
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    if (helpString != null) {
                        showMessage(helpString.toString());
                    }
                }
            }, null);
        } catch (SecurityException e) {
            // The fingerprint permission is missing.
            Timber.w(e, "Fingerprint authentication not permitted");
            // The session never started, so no signal may be left behind.
            cancellationSignal = null;
            showMessage(translate("error.fingerprint_not_available"));
        }
    }

    private void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Messages that arrive before the dialog exists are dropped.
     */
    private void showMessage(String message) {
        if (alertDialog != null) {
            alertDialog.setMessage(message);
        }
    }

    /**
     * Looks the key up in the bundled translations; the event lock overrides this to use the
     * event's own.
     */
    protected String translate(String key) {
        // The section and key are joined with a dot, for example "event_lock" and
        // "label.fingerprint" give "event_lock.label.fingerprint".
        return TrHelper.getInstance().findBundled(getTranslationSection() + "." + key);
    }
}
