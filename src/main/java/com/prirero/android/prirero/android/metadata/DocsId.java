package com.prirero.android.prirero.android.metadata;

import androidx.annotation.Nullable;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Ids of the event documents the app relies on.
 */
public final class DocsId {

    public static final String CONFIG = "config";
    public static final String NAV_SPOTMAN = "nav_spotman";
    public static final String I18N = "i18n";
    public static final String NAV_HOME = "nav_home";
    public static final String NAV_HOME1 = "nav_home1";

    private DocsId() {
    }

    /**
     * The documents an installed event cannot be shown without: config, the menu (nav_spotman),
     * the translations, and the home nav doc (nav_home when the manifest configures home blocks,
     * else nav_home1).
     */
    public static List<String> getMandatoryDocs(PrireRoEvent event) {
        List<String> docs = new ArrayList<>();
        docs.add(CONFIG);
        docs.add(NAV_SPOTMAN);
        docs.add(I18N);
        boolean homeBlocks = event != null && event.getEventManifest() != null
                && event.getEventManifest().getHomeBlocksConfig() != null;
        docs.add(homeBlocks ? NAV_HOME : NAV_HOME1);
        return docs;
    }

    /**
     * The id of the activated person's document in the active event, or null without an active
     * event.
     */
    @Nullable
    public static String getPerson() {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        return event != null ? event.getPersonId() : null;
    }
}
