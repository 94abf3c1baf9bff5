/*
 * Asks the active event's remote database for every document whose id begins with "nav_",
 * including the document bodies, and merges them by id into the application's nav map. The work
 * runs in doInBackground; onSuccess or onError then receives its result or its exception, and the
 * nav map is changed only on success.
 */
package com.prirero.android.tasks;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.PrireRoEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Loads every nav document ("nav_..." ids) of the active event into the application's nav cache,
 * so screens such as the scanner can open a nav without a database round trip. Used while the
 * event is still read from its remote database.
 */
public class FetchAllNavsTask extends AsyncTask<Void, Void, Map<String, Map<String, Object>>> {

    private static final String NAV_ID_PREFIX = "nav_";

    @Override
    protected Map<String, Map<String, Object>> doInBackground(Void... voids) throws Exception {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        if (event == null || event.getEventDatabase() == null) {
            // A failure thrown here reaches onError, so the nav map is left untouched.
            throw new IllegalStateException("No active event database");
        }
        PrireRoDatabase database = event.getEventDatabase();

        // The start and end keys are quoted because _all_docs keys are JSON; the high end
        // character bounds the range so that, for example, "nav_home" and "nav_spotman" fall
        // inside and "config" does not.
        Object response = database.getObject(
                database.getUrlBuilder()
                        .pathSegment("_all_docs")
                        .queryParam("startkey", "\"" + NAV_ID_PREFIX + "\"")
                        .queryParam("endkey", "\"" + NAV_ID_PREFIX + "\uffff\"")
                        .queryParam("include_docs", "true"),
                "GET", null, null);

        Map<String, Map<String, Object>> navs = new HashMap<>();
        List<Object> rows = CouchTyper.toList(CouchTyper.<String, Object>toMap(response).get("rows"));
        for (Object row : rows) {
            Map<String, Object> doc = CouchTyper.toNullableMap(CouchTyper.<String, Object>toMap(row).get("doc"));
            String id = doc != null ? CouchTyper.toString(doc.get("_id"), null) : null;
            // Rows without a doc or without a string _id are skipped instead of stored under a
            // null key.
            if (id != null) {
                navs.put(id, doc);
            }
        }
        return navs;
    }

    @Override
    protected void onSuccess(Map<String, Map<String, Object>> navs) {
        // Navs are merged into the map: a fetched id replaces its old entry, and ids that are not
        // fetched keep theirs.
        PrireRoApplication.getInstance().getAllNavs().putAll(navs);
    }

    @Override
    protected void onError(Throwable e) {
        Timber.w(e, "Unable to fetch the nav documents");
    }
}
