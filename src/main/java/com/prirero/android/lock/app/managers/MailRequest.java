package com.prirero.android.lock.app.managers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.lock.app.data.MailMessage;

import java.io.IOException;

/**
 * Sends an encrypted recovery message.
 */
public interface MailRequest {

    interface MailListener {
        void onDeliveredSuccess();

        /**
         * The exception is null when the server answered with an error status.
         */
        void onDeliveredError(@Nullable IOException e);
    }

    void sendEncrypt(@NonNull String toEmail, @NonNull MailMessage message, @NonNull String publicKey,
                     @NonNull MailListener mailListener);
}
