/*
 * Opens the nav document named by the uri's "_id" on top of the current screen. A nav found among
 * the application's loaded navs is shown at once; otherwise an AsyncTask reads it from the active
 * event's database and shows it in onSuccess, and a failure, such as having no active event, is
 * only logged. In both paths the uri's params are laid over the doc's fields, and show converts
 * the result to a NavDoc, builds its fragment and adds it, with isFullscreen choosing the
 * container.
 */
package com.prirero.android.functions;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * prirero://opennav?{"_id": "nav_x", ...}: shows the nav document with that id on top of the
 * current screen and closes the side menu. The document comes from the loaded navs, else from
 * the event database; the uri's other params override its fields.
 */
public class OpenNavFunction extends UIPrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        final Map<String, Object> params = getParameters();
        if (params == null || params.get("_id") == null) {
            Timber.w("%s: no nav _id given", mUri);
            return;
        }
        // String.valueOf turns any JSON value into the lookup key, so {"_id": 7} looks up "7".
        final String navId = String.valueOf(params.get("_id"));
        Map<String, Object> cached = PrireRoApplication.getInstance().getAllNavs().get(navId);
        if (cached != null) {
            // Copying first keeps the uri's params out of the map held by getAllNavs. Example:
            // cached {"title": "A"} with params {"_id": "nav_x", "title": "B"} shows title "B".
            Map<String, Object> navMap = new HashMap<>(cached);
            navMap.putAll(params);
            show(navMap);
            return;
        }
        new AsyncTask<Void, Void, Map<String, Object>>() {
            @Override
            @SuppressWarnings("unchecked")
            protected Map<String, Object> doInBackground(Void... ignored) throws Exception {
                PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
                if (event == null) {
                    // Thrown so that onError logs it and no nav is shown.
                    throw new IllegalStateException("No active event to load " + navId + " from");
                }
                PrireRoDatabase database = event.getEventDatabase();
                Map<String, Object> navMap = new HashMap<>(database.get(Map.class, navId));
                navMap.putAll(params);
                return navMap;
            }

            @Override
            protected void onSuccess(Map<String, Object> navMap) {
                show(navMap);
            }

            @Override
            protected void onError(Throwable e) {
                Timber.w(e, "Unable to load nav %s", navId);
            }
        }.execute();
    }

    /** Whether the nav replaces the whole screen (fullscreen container) rather than a nav pane. */
    protected boolean isFullscreen() {
        return false;
    }

    /**
     * beforeStart is true only when the uri says so; when no fragment is made for the doc, nothing
     * is added and the side menu stays open.
     */
    private void show(Map<String, Object> navMap) {
        try {
            NavDoc navDoc = ObjectMapperFactory.getObjectMapper().convertValue(navMap, NavDoc.class);
            boolean beforeStart = mUri != null && mUri.isBeforeStart();
            NavFragment navFragment = NavFragment.createNavFragment(navDoc, beforeStart, true);
            if (navFragment != null) {
                FragmentHelper.addTopFragment(navFragment, navDoc.getId(), isFullscreen());
                LocalBroadcastManager.getInstance(PrireRoApplication.getInstance())
                        .sendBroadcast(new Intent(PrireRoActivity.CLOSE_NAV_DRAWER));
            }
        } catch (Exception e) {
            Timber.w(e, "Unable to show nav %s", navMap.get("_id"));
        }
    }
}
