/*
 * Drives the lock screen by loading lock settings and the user document through the repositories,
 * checking an entered password against the stored lock data and counting down the remaining
 * attempts kept by resetAppDataManager. When the count reaches zero, it generates a reset token,
 * mails it encrypted to every account in the user document and switches the view into
 * forced-recovery mode. loadLockProperties must have delivered its settings before
 * fingerprintAvailable, authenticateWithPassword or any attempt check runs, because they all read
 * lockProperties.
 */
package com.prirero.android.lock.app.show;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.app.data.AppLockDataRepository;
import com.prirero.android.lock.app.data.DocumentRepository;
import com.prirero.android.lock.app.data.MailMessage;
import com.prirero.android.lock.app.data.ResetAppCodeInfo;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.app.managers.MailRequest;
import com.prirero.android.lock.app.managers.MailRequestManager;
import com.prirero.android.lock.app.managers.ResetAppDataManager;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.models.MeDoc;

import java.io.IOException;
import java.util.Map;

public class ShowLockPresenter implements ShowLockContract.UserActionListener {

    private static final String CHANGE_CODE_TEXT = "app_lock.label.change_password";
    private static final String FINGERPRINT_TEXT = "app_lock.label.fingerprint";
    private static final String FORGOTTEN_PASSWORD_TEXT = "app_lock.label.forgotten_password";
    private static final String HINT_RECOVER_TEXT = "app_lock.error.hint_recover";
    private static final String OTHERS_ACCOUNTS_TEXT = "app_lock.error.others_accounts";
    private static final String FORCED_RECOVERY_SENT_TEXT = "app_lock.error.forced_recovery_sent";
    private static final String PASSWORD_TEXT = "app_lock.label.enter_master_password";
    private static final String PASSWORD_WRONG_TEXT = "app_lock.error.password_wrong";
    private static final String GENERAL_ERROR_TEXT = "app_lock.forgot_password.general_error";
    private static final String EMAIL_SENT_MESSAGE = "app_lock.forgot_password.email_sent";

    /**
     * Passed unchanged to sendEncrypt with every recovery mail; nothing here parses it.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCGBJFPfmzQaW+aTk+cGz875Z3i\n" +
        "KwepYPLZn2Ti10dZY1OyWD64918M2ccIwcCWM5JKWctPlP807PgYRB8wy3+uxDjL\n" +
        "tdSAmQ04+8LgfGAvuoDDKdDNTNV2Og+Bkm7jk7sUqaSRHrBdqgCi7cf5vs55oVGT\n" +
        "tQdLS8mOFpBklapDVwIDAQAB";
    /**
     * Singletons picked at construction; the test setters at the end replace them.
     */
    private TrHelper trHelper = TrHelper.getInstance();
    private ResetAppDataManager resetAppDataManager = ResetAppDataManager.getInstance();
    private MailRequestManager mailRequestManager = MailRequestManager.getInstance();
    private AppLockManager appLockManager = AppLockManager.getInstance();
    private DocumentRepository documentRepository;
    private AppLockDataRepository lockDataRepository;
    private ShowLockContract.View showLockView;
    private LockProperties lockProperties;
    /**
     * Cached copy of the remaining attempts, refreshed by loadLeftAttempts before each decision;
     * zero means recovery must be triggered.
     */
    private int leftNumOfAttempts;
    /**
     * Token of the latest recovery run, replaced each time recovery mails are sent.
     */
    private ResetAppCodeInfo resetAppCodeInfo;
    private MeDoc meDoc;

    public ShowLockPresenter(@NonNull AppLockDataRepository lockDataRepository,
                             @NonNull DocumentRepository documentRepository,
                             @NonNull ShowLockContract.View showLockView) {
        this.lockDataRepository = Preconditions
                .checkNotNull(lockDataRepository, "LockDataRepository cannot be NULL!");
        this.documentRepository = Preconditions
                .checkNotNull(documentRepository, "DocumentRepository cannot be NULL!");
        this.showLockView = Preconditions
                .checkNotNull(showLockView, "showLockView cannot be NULL!");
    }

    @Override
    public void loadLockProperties() {
        // The callback stores the settings that the fingerprint, password and attempt checks read
        // later, then fills the static labels.
        lockDataRepository.getSettings(localProperties -> {
            lockProperties = localProperties;
            showLockView.showFingerprintText(trHelper.findBundled(FINGERPRINT_TEXT));
            showLockView.showForgotPasswordText(trHelper.findBundled(FORGOTTEN_PASSWORD_TEXT));
            showLockView.showPasswordHint(trHelper.findBundled(PASSWORD_TEXT));
            showLockView.showEditCodeText(trHelper.findBundled(CHANGE_CODE_TEXT));
        });
    }

    @Override
    public void loadUserDocument() {
        // Once the document arrives, recovery can start at once if the stored count is already
        // zero, for example when the screen reopens after a lockout.
        documentRepository.getMeDocument(meDoc -> {
            this.meDoc = meDoc;
            disableForgottenPasswordIfNecessary();
            sendRecoverEmailAndUpdateUiIfNoAttemptsLeft();
        });
    }

    @Override
    public void fingerprintAvailable() {
        // The fingerprint dialog is offered only when the policy allows it and lock data exists;
        // otherwise fingerprint auth is turned off in the view.
        if (lockProperties.isFingerprintAllowed() && lockDataRepository.getUserData() != null) {
            showLockView.showFingerprintDialogOnResume(lockDataRepository.getUserData()
                    .useFingerprint());
        } else {
            showLockView.disableFingerprintAuth();
        }
    }

    /**
     * With no accounts there is nobody to mail a reset token to, so the recovery option is
     * disabled.
     */
    private void disableForgottenPasswordIfNecessary() {
        if (meDoc.getAccounts().isEmpty()) {
            showLockView.disableRecoverPassword();
        }
    }

    @Override
    public void dialogDismissed() {
        showLockView.clearError();
        // Each call made while attempts are zero generates a new token and sends all recovery
        // mails again.
        sendRecoverEmailAndUpdateUiIfNoAttemptsLeft();
    }

    @VisibleForTesting
    public void sendRecoverEmailAndUpdateUiIfNoAttemptsLeft() {
        loadLeftAttempts();
        if (leftNumOfAttempts == 0) {
            sendRecoverEmailAndUpdateUi();
        }
    }

    @Override
    public void authenticateWithPassword(String password) {
        // Empty input returns before any attempt is counted.
        if (password.isEmpty()) return;
        LockData lockData = lockDataRepository.getUserData();
        // Loaded first so that wrongAuthentication decrements the persisted count rather than a
        // stale one.
        loadLeftAttempts();
        // Without stored lock data, nothing is compared and no attempt is used.
        if (lockData != null) {
            if (lockData.getLockPassword().equals(password))
                correctAuthentication();
            else
                wrongAuthentication();
        }
    }

    private void loadLeftAttempts() {
        // The NO_ATTEMPTS value means no count is stored yet, so counting starts at the policy
        // maximum; with maxFailedAttempts 5 and nothing stored, 5 are left.
        if (resetAppDataManager.getNumOfLeftAttempts() == ResetAppDataManager.NO_ATTEMPTS) {
            leftNumOfAttempts = lockProperties.getMaxFailedAttempts();
        } else {
            leftNumOfAttempts = resetAppDataManager.getNumOfLeftAttempts();
        }
    }

    private void correctAuthentication() {
        // A successful password login clears the fingerprint preference; the save callback does
        // nothing.
        setDontUseFingerprintInLockData();
        // Clears the stored count so the next lock starts again from the policy maximum.
        resetAppDataManager.resetLeftAttempts();
        showLockView.clearError();
        showLockView.dismiss(activity -> appLockManager.onLockDismissed(activity));
    }

    private void setDontUseFingerprintInLockData() {
        LockData lockData = lockDataRepository.getUserData();
        if (lockData != null) {
            lockData.setUseFingerprint(false);
            lockDataRepository.saveUserData(lockData, () -> {
            });
        }
    }

    private void wrongAuthentication() {
        // The count is clamped at zero and saved before branching so that it survives a restart;
        // with 3 left, a wrong password saves 2 and shows the error formatted with 2, and with 1
        // left it saves 0 and starts recovery.
        leftNumOfAttempts = Math.max(0, leftNumOfAttempts - 1);
        resetAppDataManager.saveNumOfLeftAttempts(leftNumOfAttempts);
        if (leftNumOfAttempts <= 0) {
            sendRecoverEmailAndUpdateUi();
        } else {
            showLockView.showError(trHelper.findBundledAndFormat(PASSWORD_WRONG_TEXT, leftNumOfAttempts));
        }
    }

    private void sendRecoverEmailAndUpdateUi() {
        // The document is fetched again here, not taken from the meDoc field.
        documentRepository.getMeDocument(meDoc -> {
            Map<String, MeDoc.AccountType> accountsMap = meDoc.getAccounts();
            String email = "";
            // Without accounts, no token is made, no mail is sent and the UI stays as it is.
            if (!accountsMap.isEmpty()) {
                // A single token is generated and saved, and every account receives that same
                // token.
                resetAppCodeInfo = resetAppDataManager.generateAndSaveToken();
                for (String accountEmail : accountsMap.keySet()) {
                    MailMessage mailMessage = new MailMessage(resetAppCodeInfo.getResetToken(), accountEmail);
                    // The address shown is the first key the map's iteration yields.
                    if (email.isEmpty()) {
                        email = accountEmail;
                    }
                    sendEmail(accountEmail, mailMessage);
                }
                // The UI switches right after the sends are issued, without waiting for any
                // delivery result.
                setForcedRecoveryUi(email, accountsMap.size());
            }
        });
    }

    private void setForcedRecoveryUi(String email, int accountsSize) {
        showLockView.hidePasswordField();
        showLockView.disableTouchListener();
        showLockView.showAlertText(getRecoveryMessage(email, accountsSize));
        showLockView.setToolbarMenuResetMode();
    }

    /**
     * Builds the alert text; with 3 accounts it is the sent text, a space, the first email, a
     * space and the others text formatted with 2, then a blank line and the recovery hint.
     */
    private String getRecoveryMessage(String email, int accountsSize) {
        String message;
        if (accountsSize > 1) {
            message = trHelper.findBundled(FORCED_RECOVERY_SENT_TEXT)
                    + " " + email
                    + " " + trHelper.findBundledAndFormat(OTHERS_ACCOUNTS_TEXT, accountsSize - 1);
        } else {
            message = trHelper.findBundled(FORCED_RECOVERY_SENT_TEXT)
                    + " " + email;
        }
        message += "\n\n" + trHelper.findBundled(HINT_RECOVER_TEXT);
        return message;
    }

    private void sendEmail(String email, MailMessage message) {
        // Each delivery reports back on its own, so n accounts produce n toasts, one per success
        // or failure.
        mailRequestManager.sendEncrypt(email, message, PUBLIC_KEY, new MailRequest.MailListener() {
            @Override
            public void onDeliveredSuccess() {
                showLockView.showToastMessage(trHelper.findBundled(EMAIL_SENT_MESSAGE));
            }

            @Override
            public void onDeliveredError(IOException e) {
                showLockView.showToastMessage(trHelper.findBundled(GENERAL_ERROR_TEXT));
            }
        });
    }

    @VisibleForTesting
    public void setResetAppDataManager(ResetAppDataManager resetAppDataManager) {
        this.resetAppDataManager = resetAppDataManager;
    }

    @VisibleForTesting
    public void setMailRequestManager(MailRequestManager mailRequestManager) {
        this.mailRequestManager = mailRequestManager;
    }

    /**
     * The value set here is overwritten by loadLeftAttempts on the next check that reads it.
     */
    @VisibleForTesting
    public void setLeftNumOfAttempts(int leftNumOfAttempts) {
        this.leftNumOfAttempts = leftNumOfAttempts;
    }

    @VisibleForTesting
    public void setLockProperties(LockProperties lockProperties) {
        this.lockProperties = lockProperties;
    }

    @VisibleForTesting
    public void setAppLockManager(AppLockManager appLockManager) {
        this.appLockManager = appLockManager;
    }
}
