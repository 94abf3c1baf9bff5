package com.prirero.android.lock.app.data;

import androidx.annotation.NonNull;

import com.google.common.base.Preconditions;

/**
 * The recovery message for one e-mail account. Its string form, "resetToken;email", is the text
 * that gets encrypted and sent to the directory service.
 */
public class MailMessage {
    private static final String SEPARATOR = ";";

    private final String resetToken;
    private final String email;

    public MailMessage(@NonNull String resetToken, @NonNull String email) {
        this.resetToken = Preconditions.checkNotNull(resetToken, "resetToken is NULL!");
        this.email = Preconditions.checkNotNull(email, "email is NULL!");
    }

    public String getResetToken() {
        return resetToken;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return resetToken + SEPARATOR + email;
    }
}
