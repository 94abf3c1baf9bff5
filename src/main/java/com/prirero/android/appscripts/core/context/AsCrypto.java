/*
 * Lets scripts RSA-encrypt and decrypt text with keys given as strings, working on the script
 * worker pool. Each method fills a two-slot array for the callback: slot 0 holds an error message
 * and slot 1 the result, and at most one slot is set.
 */
package com.prirero.android.appscripts.core.context;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.utils.RSAEncryptionUtil;

import java.util.Map;

public class AsCrypto extends JsAwareObject {

    private final static String MESSAGE_PARAM = "message";
    private final static String PUBLIC_KEY_PARAM = "publicKey";
    private final static String PRIVATE_KEY_PARAM = "privateKey";

    public void encrypt(Map map, @NonNull final AsFunction callback) {
        executeAppScriptsWorkers(() -> {
            String message, publicKeyStr;
            Object[] result = new Object[]{null, null};
            try {
                // A missing key throws here and is caught, so slot 0 gets the exception message.
                publicKeyStr = map.get(PUBLIC_KEY_PARAM).toString();
                byte[] encryptedData = RSAEncryptionUtil.encrypt(map.get(MESSAGE_PARAM).toString(),
                        RSAEncryptionUtil.getPublicKeyFromString(publicKeyStr));
                // Base64.DEFAULT breaks long output into lines; decrypt decodes with the same
                // flag, so the two round-trip.
                message = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                result[1] = message;
            } catch (Exception e) {
                // Falls back to toString when the exception has no message, so a failure always
                // leaves slot 0 non-null.
                result[0] = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return toArray(result);
        }, callback);
    }

    public void decrypt(Map map, @NonNull final AsFunction callback) {
        executeAppScriptsWorkers(() -> {
            String privateKeyStr;
            byte[] decodedMessage;
            String decryptedMessage;
            Object[] result = new Object[]{null, null};
            try {
                privateKeyStr = map.get(PRIVATE_KEY_PARAM).toString();
                String message = map.get(MESSAGE_PARAM).toString();
                // The message is expected to be Base64 text as produced by encrypt; invalid Base64
                // throws and is reported in slot 0.
                decodedMessage = Base64.decode(message.getBytes(), Base64.DEFAULT);
                decryptedMessage = RSAEncryptionUtil.decrypt(decodedMessage,
                        RSAEncryptionUtil.getPrivateKeyFromString(privateKeyStr));
                result[1] = decryptedMessage;
            } catch (Exception e) {
                result[0] = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return toArray(result);
        }, callback);
    }
}
