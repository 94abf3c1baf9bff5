/*
 * Warms up the view indexes of the active event's local database in the background. It reads every
 * design document through the local _all_docs endpoint. For each view not flagged to be skipped,
 * it sends a HEAD view query with limit 0, so the index is brought up to date without any rows
 * coming back. Each progress update is an array of processed count, total count and a bar value
 * that stays between 80 and 100. One last update follows the loop, and total time and the time
 * spent on views with target_fp_types are logged.
 */
package com.prirero.android.tasks;

import com.couchbase.lite.router.URLConnection;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class IndexAllViewsTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Full scale of the progress bar; every bar value published here lies between
     * DOCS_LOADING_MAX_VALUE and this value.
     */
    private final static long PROGRESSBAR_MAX_VALUE = 100;

    /**
     * Slice of the bar (20 of 100) spread across the design documents; the other 80 are the fixed
     * offset every bar value starts from.
     */
    private final int CALCULATION_TIME_VALUE = 20;
    private final long DOCS_LOADING_MAX_VALUE = (PROGRESSBAR_MAX_VALUE - CALCULATION_TIME_VALUE);

    protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected final static String TAG = IndexAllViewsTask.class.getSimpleName();

    @Override protected Void doInBackground(Void... pParams)
            throws IOException, IllegalStateException {
        preCalculateViews();
        return null;
    }

    /**
     * Precalculate all views of the design documents of the active event.
     */
    protected void preCalculateViews() throws IOException, IllegalStateException {
        // With no active event the task fails here, before any request is made.
        PrireRoEvent event = mApp.getActiveEvent();
        if (event == null) {
            throw new IllegalStateException("No event active!");
        }

        PrireRoDatabase dbVal = getDeviceDatabase(event);
        String eventsUrl = PrireRoApi.getEventLocalDatabaseUrl(event);
        // Selects only design documents: every "_design/..." id sorts before "_design0" because
        // '/' comes before '0' in ASCII, so this range holds all of them and no ordinary
        // documents.
        String docIdRange = "startkey=\"_design/\"&endkey=\"_design0\"";
        String allDocsURL = eventsUrl + "/_all_docs?" + docIdRange + "&include_docs=true";

        URLConnection response = dbVal.getRequestLocal(UrlBuilder.fromUrl(new URL(allDocsURL)), "GET", null, null);

        String jRespVal = response.getResponseBody().getJSONString();
        Map<String, List<Map<String, Object>>> jMapVal = ObjectMapperFactory.getObjectMapper().readValue(jRespVal, Map.class);
        List<Map<String, Object>> jRowsVal = jMapVal.get("rows");
        // dCount counts documents already handled and tCount is the total; both feed the bar
        // formula.
        int dCount = 0, tCount = jRowsVal.size();
        DateTime prTime, endTime, stDateTime = DateTime.now();
        long fpViewsTimeSum = 0;

        for(Map<String, Object> docJson: jRowsVal) {
            // Published before the document is processed, so with 4 design documents the in-loop
            // values are 80, 85, 90 and 95 (for example dCount 2 gives 2*20/4+80 = 90), and only
            // the final update reaches 100.
            Integer[] pVal = new Integer[3];

            pVal[0] = dCount;
            pVal[1] = tCount;
            pVal[2] = (int) (((float) dCount * CALCULATION_TIME_VALUE / tCount) + DOCS_LOADING_MAX_VALUE);
            publishProgress(pVal);
            dCount++;

            // The "doc" entry is present because the request asked for include_docs=true.
            Map<String, Object> doc = (Map<String, Object>) docJson.get("doc");
            Object designName = docJson.get("id");
            // A design document flagged fp_skip_precalculation skips all its views; with the flag
            // absent, toBoolean's default false means it is indexed.
            if (CouchTyper.toBoolean(doc.get("fp_skip_precalculation"), false)) {
                PrireRoLog.v(TAG, "View calculation - skip ddoc: " + designName + "/...");
            } else {
                PrireRoLog.v(TAG, "View calculation - need to precalculate views for  ddoc: " + designName);

                Map<String, Map<String, Object>> views = (Map<String, Map<String, Object>>) doc.get("views");
                if (views != null) {
                    for (Map.Entry<String, Map<String, Object>> view : views.entrySet()) {
                        String viewName = view.getKey();
                        try {
                            Map<String, Object> viewMap = view.getValue();
                            // Recorded only so that this view's time can also be added to
                            // fpViewsTimeSum.
                            boolean isFpTypeView = null != viewMap.get("target_fp_types");
                            if (CouchTyper.toBoolean((viewMap.get("fp_skip_precalculation")), false)) {
                                PrireRoLog.v(TAG, "View calculation - skip view: " + designName + '/' + viewName);
                                continue;
                            }

                            prTime = DateTime.now();

                            PrireRoLog.v(TAG, "View calculation - precalculate view: " + designName + '/' + viewName);
                            // Querying a view brings its index up to date; limit=0 together with
                            // HEAD means no rows and no body are returned.
                            String url = eventsUrl + "/" + designName + "/_view/" + viewName + "?limit=" + 0;

                            response = dbVal.getRequestLocal(UrlBuilder.fromUrl(new URL(url)), "HEAD", null, null);
                            endTime = DateTime.now();
                            // Wall-clock time of the single view query, used both for logging and
                            // for fpViewsTimeSum.
                            long timeTaken = endTime.getMillis() - prTime.getMillis();
                            if (response.getResponseCode() == 200) {
                                PrireRoLog.v(TAG, "View calculation - view: " + designName + '/' + viewName + " indexed in " + timeTaken + " ms, " + " fp_types: " + isFpTypeView);
                            } else {
                                PrireRoLog.v(TAG, "View calculation - failed for view: " + designName + '/' + viewName + " in " + timeTaken + " ms, " + " fp_types: " + isFpTypeView);
                            }

                            if (isFpTypeView) {
                                // Failed queries are still added, so the sum counts time spent,
                                // not only successful indexing.
                                fpViewsTimeSum += timeTaken;
                            }
                        } catch (final Exception e) {
                            // A failure on one view is logged and the loop moves on to the next
                            // view of the same design document.
                            PrireRoLog.w(TAG, "Impossible to index the view " + designName + '/' + viewName);
                        }
                    }
                }
            }
            // dCount was already incremented, so the current document counts as done here.
            PrireRoLog.d(TAG, "Total calculated views: " + dCount + " / " + tCount);
        }

        endTime = DateTime.now();
        PrireRoLog.v(TAG, "View calculation - All view indexed in " + (endTime.getMillis() - stDateTime.getMillis())
                + " ms; fp_type only: " + fpViewsTimeSum);

        Integer[] posVal = new Integer[3];
        posVal[0] = dCount;
        posVal[1] = tCount;
        // After the loop dCount equals tCount, so the formula gives 20+80 = 100. With no design
        // documents it would be 0/0, a NaN that casts to 0, so the full bar value is set directly
        // instead.
        posVal[2] = tCount == 0 ? (int) PROGRESSBAR_MAX_VALUE
                : (int) (((float) dCount * CALCULATION_TIME_VALUE / tCount) + DOCS_LOADING_MAX_VALUE);
        publishProgress(posVal);
    }

    private PrireRoDatabase getDeviceDatabase(PrireRoEvent pEvent) {
        return pEvent.getDeviceDatabase();
    }
}
