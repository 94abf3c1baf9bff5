/*
 * Reloads the theme of the active event. Cached fonts are cleared first, then the "theme" document
 * is loaded from the event database into ThemeHelper. If it cannot be read, the bundled theme is
 * restored instead. In both cases a local THEME_UPDATED_ACTION broadcast is sent so listeners can
 * refresh.
 */
package com.prirero.android.tasks;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;

public class ReloadThemeTask extends LocalDbTask<PrireRoEvent, Void, Void> {

    /**
     * Resolved when the task object is built, from the event active at that moment; the events
     * passed to doInBackground are not used.
     */
    private PrireRoDatabase eventDatabase = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();

    @Override protected Void doInBackground(PrireRoEvent... pEvents) {
        ThemeHelper themeHelper = ThemeHelper.getInstance();
        themeHelper.clearFontCache();

        try {
            JsonNode themeDocumentObj = eventDatabase.get(JsonNode.class, "theme");
            themeHelper.loadEventTheme(new EventTheme(themeDocumentObj, false));
        } catch (IOException e) {
            PrireRoLog.e(TAG, "Unable to load event's theme. Loading bundled instead. " + e.getMessage());
            // Falls back to the bundled theme so the app never keeps a theme whose document failed
            // to load.
            themeHelper.resetEventTheme();
        }

        // Sent on both the success and the fallback path.
        Intent intent = new Intent("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION");
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(intent);

        return null;
    }
}
