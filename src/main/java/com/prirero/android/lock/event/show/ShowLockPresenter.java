/*
 * Handles the lock screen's logic for ShowLockFragment: checking the typed password against stored
 * lock data, counting failed attempts, driving fingerprint use and starting a password reset.
 * Settings come from LockDataRepository through loadLockProperties, which must run before
 * leftAttempts or fingerprintAvailable because both read lockProperties. Attempts left are kept in
 * leftNumOfAttempts and persisted through ResetEventDataManager after each failure. Results go
 * back through the view's dismiss, showError and showToastMessage, and a successful unlock is
 * reported to EventLockManager only after the view has removed itself.
 */
package com.prirero.android.lock.event.show;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.appscripts.core.context.AsLock;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.data.ResetCodeInfo;
import com.prirero.android.lock.event.data.LockDataRepository;
import com.prirero.android.lock.event.managers.EventLockManager;
import com.prirero.android.lock.event.managers.ResetEventDataManager;
import com.prirero.android.models.AppScripts;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Presenter (MVP) class instance of {@link ShowLockContract.UserActionListener}
 */
public class ShowLockPresenter implements ShowLockContract.UserActionListener {

    private static final String EMAIL_SENT_TEXT = "event_lock.forgot_password.email_sent";
    private static final String PASSWORD_WRONG_TEXT = "event_lock.error.password_wrong";

    private ShowLockContract.View showLockView;
    private LockDataRepository lockDataRepository;
    /**
     * Singleton collaborators are set at construction and can be swapped by the test setters at
     * the end of the class.
     */
    private ResetEventDataManager resetEventDataManager = ResetEventDataManager.getInstance();

    private TrHelper trHelper = TrHelper.getInstance();
    private LockProperties lockProperties;
    private EventLockManager eventLockManager = EventLockManager.getInstance();
    private AsExecutor asExecutor = AsExecutor.getInstance();

    /**
     * Zero until leftAttempts runs; it counts down by one on each wrong password.
     */
    private int leftNumOfAttempts;

    public ShowLockPresenter(@NonNull LockDataRepository lockDataRepository, @NonNull ShowLockContract.View showLockView) {
        this.lockDataRepository = Preconditions.checkNotNull(lockDataRepository, "LockDataRepository cannot be NULL!");
        this.showLockView = Preconditions.checkNotNull(showLockView, "showLockView cannot be NULL!");
    }

    @Override public void fingerprintAvailable() {
        // If fingerprint is not allowed or no user data exists, the view removes the fingerprint
        // option; otherwise the stored user choice decides whether the prompt opens automatically.
        if (lockProperties.isFingerprintAllowed() && lockDataRepository.getUserData() != null) {
            showLockView.showFingerprintDialogOnResume(lockDataRepository.getUserData().useFingerprint());
        } else {
            showLockView.disableFingerprintAuth();
        }
    }

    @Override public void loadLockProperties() {
        // Throws at once if the repository has no settings, instead of failing later in
        // leftAttempts or fingerprintAvailable.
        lockProperties = Preconditions.checkNotNull(lockDataRepository.getSettings(), "LockProperties cannot be NULL!");
    }

    @Override public void authenticateWithPassword(String password) {
        // With no stored user data nothing happens: no attempt is counted and no error is shown.
        LockData lockData = lockDataRepository.getUserData();
        if (lockData != null) {
            // Plain exact string equality against the stored password; no hashing or trimming
            // happens here.
            if (lockData.getLockPassword().equals(password)) {
                correctAuthentication();
            } else {
                wrongAuthentication();
            }
        }
    }

    private void correctAuthentication() {
        // A password login clears the fingerprint flag and resets the stored attempt count before
        // the view is dismissed.
        setDontUseFingerprintInLockData();
        resetEventDataManager.resetLeftAttempts();
        showLockView.dismiss(new ShowLockContract.View.ViewDismissedCallback() {
            @Override public void onDismissed(PrireRoActivity activity) {
                eventLockManager.lockDismissed(activity);
            }
        });
    }

    /**
     * Applies on the LockData object and persist it
     */
    private void setDontUseFingerprintInLockData() {
        LockData lockData = lockDataRepository.getUserData();
        if (lockData != null) {
            lockData.setUseFingerprint(false);
        }

        // The save callback ignores the result, so the unlock goes ahead without waiting for the
        // write.
        lockDataRepository.saveUserData(lockData, new LockDataRepository.SaveLockDataCallback() {
            @Override public void onLockDataSaved() {
                // do nothing
            }
        });
    }

    private void wrongAuthentication() {
        // Not below none: the stored -1 would read as "nothing stored", giving all attempts back.
        leftNumOfAttempts = Math.max(leftNumOfAttempts - 1, 0);
        // Any pending script function for wrong passwords runs before the new count is saved.
        triggerWrongPasswordPendingFunction();
        resetEventDataManager.saveNumOfLeftAttempts(leftNumOfAttempts);
        if (leftNumOfAttempts <= 0) {
            // Once attempts run out the lock is dismissed with a no-op callback, so
            // EventLockManager.lockDismissed is not called as it is on success.
            showLockView.dismiss(new ShowLockContract.View.ViewDismissedCallback() {
                @Override public void onDismissed(PrireRoActivity activity) {
                    //do nothing
                }
            });
        } else {
            String errorMessage = trHelper.findAndFormat(PASSWORD_WRONG_TEXT, leftNumOfAttempts);
            showLockView.showError(errorMessage);
        }
    }

    private void triggerWrongPasswordPendingFunction() {
        Object[] params = new Object[] {"wrong_password"};
        AsPendingFunction wrongPasswordPendingFunction = AsLock.getWrongPasswordPendingFunction();
        if (wrongPasswordPendingFunction != null) {
            wrongPasswordPendingFunction.trigger(params);
        }
    }

    @Override
    public void forgotPassword() {
        // The reset info is saved before the script runs; on a script error it is cleared, and an
        // IOException in the try stops the flow with only a printed trace.
        ResetCodeInfo resetCodeInfo = new ResetCodeInfo();
        try {
            Map<String, Object> scriptParams = new HashMap<>();
            scriptParams.put("resetToken", resetCodeInfo.getResetToken());
            scriptParams.put("brandId", resetCodeInfo.getBrandId());
            scriptParams.put("paxId", resetCodeInfo.getPaxId());

            resetEventDataManager.save(resetCodeInfo);

            String script = AppScripts.INSTANCE.getJsSourceCode("event_lock/event_lock_info");
            asExecutor.runScript(script, scriptParams, "event_lock/event_lock_info", new OnScriptExecutedCallBack() {
                @Override
                public void onSuccessResult(Object results) {
                    // On success the user only sees a toast with the translated email-sent text.
                    showLockView.showToastMessage(trHelper.find(EMAIL_SENT_TEXT));
                }

                @Override
                public void onErrorResult(Throwable t) {
                    resetEventDataManager.clear();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override public void leftAttempts() {
        // NO_ATTEMPTS marks that no count is stored, so the full maximum from the lock properties
        // applies; otherwise the saved count carries over between lock screens.
        if (resetEventDataManager.getNumOfLeftAttempts() == ResetEventDataManager.NO_ATTEMPTS) {
            leftNumOfAttempts = lockProperties.getMaxFailedAttempts();
        } else {
            leftNumOfAttempts = resetEventDataManager.getNumOfLeftAttempts();
        }
    }

    /**
     * Unit tests
     */
    @VisibleForTesting public void setTrHelper(TrHelper trHelper) {
        this.trHelper = trHelper;
    }

    @VisibleForTesting public void setResetEventDataManager(ResetEventDataManager resetEventDataManager) {
        this.resetEventDataManager = resetEventDataManager;
    }

    @VisibleForTesting public void setLockProperties(LockProperties lockProperties) {
        this.lockProperties = lockProperties;
    }

    @VisibleForTesting public void setEventLockManager(EventLockManager eventLockManager) {
        this.eventLockManager = eventLockManager;
    }

    @VisibleForTesting public void setLeftNumOfAttempts(int leftNumOfAttempts) {
        this.leftNumOfAttempts = leftNumOfAttempts;
    }
}
