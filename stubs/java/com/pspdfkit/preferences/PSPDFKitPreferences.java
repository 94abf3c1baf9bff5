// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's stored preferences: the name written as creator of new annotations. */
public class PSPDFKitPreferences {
    private static final String PREFS = "PSPDFKit";
    private static final String KEY_ANNOTATION_CREATOR = "annotation_creator";

    private final SharedPreferences preferences;

    private PSPDFKitPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static PSPDFKitPreferences get(Context context) {
        return new PSPDFKitPreferences(context);
    }

    public boolean isAnnotationCreatorSet() {
        return preferences.contains(KEY_ANNOTATION_CREATOR);
    }

    public String getAnnotationCreator(String defaultValue) {
        return preferences.getString(KEY_ANNOTATION_CREATOR, defaultValue);
    }

    public void setAnnotationCreator(String creator) {
        preferences.edit().putString(KEY_ANNOTATION_CREATOR, creator).apply();
    }
}
