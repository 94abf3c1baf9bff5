/*
 * Turns an incoming Intent's data URI into a validity flag and a link type. The constructor parses
 * the URI and accepts it only for the app's activation scheme or "prirero". It then maps the URI's
 * authority to a PrireRoIntentType, and callers read isValid and getPrireRoIntentType afterwards.
 * The Intent superclass itself is built empty and holds none of the input.
 */
package com.prirero.android.intents;

import android.content.Intent;
import android.net.Uri;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.utils.PrireRoLog;

public class PrireRoIntent extends Intent {

    private static final String TAG = PrireRoIntent.class.getSimpleName();

    /**
     * Parsed copy of the incoming data URI; it stays null when the intent or its data is missing.
     */
    protected Uri intentUrl;

    private PrireRoIntentType prireRoIntentType;

    private boolean isValid = false;

    public PrireRoIntent(Intent intent) {

        super();

        // A missing intent, or one without data, returns at once and leaves isValid false and the
        // type null.
        if (intent == null || intent.getData() == null) {
            // Intent is not valid.
            return;
        }

        try {
            intentUrl = Uri.parse(intent.getData().toString());

            // The scheme must match the app's activation scheme or be exactly "prirero"
            // (case-sensitive). Anything else, or any exception while parsing, leaves isValid
            // false and the type null.
            if (PrireRoApplication.getInstance().getAppActivationScheme().equals(intentUrl.getScheme())
                    || "prirero".equals(intentUrl.getScheme())) {
                isValid = true;

                setPrireRoIntentType();
            }
        } catch (Exception e) {
            PrireRoLog.d(TAG, "Unable to parse activation code from intent data", e);
        }

    }

    private void setPrireRoIntentType() {

        switch (intentUrl.getAuthority()) {
            case "act":
                prireRoIntentType = PrireRoIntentType.ACTIVATION;
                break;
            case "invite":
                prireRoIntentType = PrireRoIntentType.INVITATION;
                break;
            case "resetLock":
                prireRoIntentType = PrireRoIntentType.RESET_EVENT_LOCK;
                break;
            case "resetAppLock":
                prireRoIntentType = PrireRoIntentType.RESET_APP_LOCK;
                break;
            case "password-reset":
                prireRoIntentType = PrireRoIntentType.PASSWORD_RECOVERY;
                break;
            default:
                prireRoIntentType = PrireRoIntentType.UNKNOW;
                break;
        }
    }

    public boolean isValid() {
        return isValid;
    }

    public PrireRoIntentType getPrireRoIntentType() {
        return prireRoIntentType;
    }

    public enum PrireRoIntentType {
        ACTIVATION,
        INVITATION,
        RESET_APP_LOCK,
        RESET_EVENT_LOCK,
        PASSWORD_RECOVERY,
        UNKNOW
    }
}
