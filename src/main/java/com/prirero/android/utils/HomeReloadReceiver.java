/*
 * Rebuilds the home screen when a reload intent arrives. It reads the active event's home config
 * and, only if that config exists and is enabled, loads its data source. It converts the first
 * loaded item into a NavDoc and builds a NavFragment from it. Once an activity is visible, it
 * replaces the contents of home_container with that fragment under the tag "home".
 */
package com.prirero.android.utils;

import android.content.Intent;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.navdoc.NavDoc;

public class HomeReloadReceiver extends BaseAppReloadReceiver {

    private static final String TAG = "HomeReloadReceiver";

    /**
     * Read once when the class loads and shared by all receiver instances.
     */
    private static PrireRoApplication app = PrireRoApplication.getInstance();

    @Override
    public void handleReloadIntent(Intent intent) {
        reloadHome();
    }

    public void reloadHome() {
        ConfigDocument.FunctionalityConfig homeConfig = app.getActiveEvent().getConfigDoc().getHomeConfig();
        if (homeConfig != null && homeConfig.getEnabled()) {
            SourceLoader.forDataSource(homeConfig.getDataSource(), "home")
                    .loadSource(navDocData -> {

                        // Null data leaves home unchanged. Only the first item is used, and an
                        // empty list throws an exception that the outer catch logs.
                        if (navDocData != null) {
                            try {
                                NavDoc navDoc = ObjectMapperFactory.getObjectMapper().convertValue(navDocData.get(0), NavDoc.class);
                                try {
                                    NavFragment fragment = NavFragment.createNavFragment(navDoc);
                                    fragment.setOwnToolbar(false);
                                    // The transaction runs at once and does not throw after the
                                    // state is saved. The "home" tag is the one AccessibilityUtils
                                    // looks up when the back stack is empty.
                                    AppHelper.INSTANCE.onActivityVisible(activeFragmentManager ->
                                            activeFragmentManager.beginTransaction().replace(R.id.home_container, fragment, "home").commitNowAllowingStateLoss());
                                } catch (IllegalStateException e) {
                                    PrireRoLog.e(TAG, "Unable to create fragment", e);
                                }
                            } catch (Exception e) {
                                PrireRoLog.e(TAG, "Unable to execute fragment transaction!", e);
                            }

                        }
                    });
        }

    }
}
