package com.prirero.android.helpers;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.dialogs.SimpleDialog;

/**
 * Tells the user about an error: a dialog (shown once an activity is visible) or a toast. The text
 * is the translation of a key, followed by the error code, e.g. "Operation failed (1600)".
 * showDialog/toast translate with the event's translations; showDialogBundled uses the app's bundled
 * ones (for errors outside an event).
 */
public final class ErrorUiNotifier {

    private static final String TITLE_KEY = "general.error";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ErrorUiNotifier() {
    }

    public static void showDialog(int errorCode, String messageKey) {
        showDialog(errorCode, messageKey, null);
    }

    /**
     * @param localizedTitle an already translated title, or null for the translated "error" title
     */
    public static void showDialog(int errorCode, String messageKey, String localizedTitle) {
        TrHelper trHelper = TrHelper.getInstance();
        String title = Strings.isNullOrEmpty(localizedTitle) ? trHelper.find(TITLE_KEY) : localizedTitle;
        show(title, withCode(trHelper.find(messageKey), errorCode));
    }

    public static void showDialogBundled(int errorCode, String messageKey) {
        TrHelper trHelper = TrHelper.getInstance();
        show(trHelper.findBundled(TITLE_KEY), withCode(trHelper.findBundled(messageKey), errorCode));
    }

    public static void toast(int errorCode, String messageKey) {
        final String text = withCode(TrHelper.getInstance().find(messageKey), errorCode);
        mainHandler.post(() -> Toast.makeText(PrireRoApplication.getInstance().getApplicationContext(),
                text, Toast.LENGTH_LONG).show());
    }

    static String withCode(String message, int errorCode) {
        return Strings.nullToEmpty(message) + " (" + errorCode + ")";
    }

    private static void show(final String title, final String message) {
        mainHandler.post(() -> new SimpleDialog().showSelf(title, message));
    }
}
