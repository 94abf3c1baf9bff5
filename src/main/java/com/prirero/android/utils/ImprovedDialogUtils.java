package com.prirero.android.utils;

import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.common.base.Strings;
import com.prirero.android.helpers.TrHelper;

import java.util.Map;

/**
 * Error dialogs whose texts come from a translation table, with the error code shown.
 */
public final class ImprovedDialogUtils {

    private static final String TITLE_KEY = "general.error";
    private static final String MESSAGE_KEY = "general.operation_failed";
    private static final String OK_KEY = "general.ok";

    private ImprovedDialogUtils() {
    }

    /**
     * Shows an error dialog for a failed request, e.g. "Operation failed (503)".
     *
     * @param translations the table the texts are looked up in
     * @param title        a translated title, or null for the table's error title
     * @param message      a translated message, or null for the table's failure message
     */
    public static void showLongeventErrorMessage(Map<String, Object> translations, Resources resources,
                                                 FragmentActivity activity, int errorCode,
                                                 String title, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        TrHelper trHelper = TrHelper.getInstance();
        String dialogTitle = !Strings.isNullOrEmpty(title) ? title : translate(trHelper, TITLE_KEY, translations,
                resources.getString(android.R.string.dialog_alert_title));
        String dialogMessage = (!Strings.isNullOrEmpty(message) ? message : translate(trHelper, MESSAGE_KEY, translations, ""))
                + " (" + errorCode + ")";
        new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage.trim())
                .setPositiveButton(translate(trHelper, OK_KEY, translations, resources.getString(android.R.string.ok)), null)
                .show();
    }

    /** The translation, or the fallback when the table has none (the key comes back unchanged). */
    private static String translate(TrHelper trHelper, String key, Map<String, Object> translations, String fallback) {
        String text = translations == null ? null : trHelper.find(key, translations);
        return Strings.isNullOrEmpty(text) || key.equals(text) ? fallback : text;
    }
}
