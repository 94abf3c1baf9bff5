/*
 * Runs a search against a configured data source off the main thread and hands the decoded rows to
 * a subclass. The search text is the only render value. It is applied as a Mustache template to
 * the source URL and to every param and header value before UrlLoader fetches the body. The body
 * is normalized to a list of maps, which onSuccess forwards to onDone. onError only logs and never
 * calls onDone.
 */
package com.prirero.android.tasks;

import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SearchExecutor extends AsyncTask<String, Void, List<Map<String,Object>>> {
    private DataSource ds;

    public SearchExecutor(DataSource ds) {
        this.ds = ds;
    }

    @Override
    protected List<Map<String, Object>> doInBackground(String... params) throws Exception {

        RenderValues renderValues = new RenderValues();
        // Only the first argument is read, so calling execute with no arguments fails here before
        // any request is made.
        renderValues.put("search_text", params[0]);
        String url = MustacheHelper.execute(ds.getUrl(), renderValues);

        Map<String, String> dataSourceParams = new HashMap<>();
        if (ds.getParams() != null) {
            for (Map.Entry<String, Object> entry : ds.getParams().entrySet()) {
                // String.valueOf turns a null value into the text "null" before templating, so
                // that param is still sent.
                dataSourceParams.put(entry.getKey(), MustacheHelper.execute(String.valueOf(entry.getValue()), renderValues));
            }
        }

        Map<String, String> dataSourceHeaders = new HashMap<>();
        if (ds.getHeaders() != null) {
            for (Map.Entry<String, Object> entry : ds.getHeaders().entrySet()) {
                dataSourceHeaders.put(entry.getKey(), MustacheHelper.execute(String.valueOf(entry.getValue()), renderValues));
            }
        }

        Object rows = new UrlLoader(url, dataSourceHeaders).get(dataSourceParams, Object.class);

        // A single object becomes a one-element list. A body that is neither a map nor a list
        // leaves items null, and onDone then receives null.
        List<Map<String, Object>> items = null;
        if (rows instanceof Map) {
            items = new ArrayList<>();
            items.add((Map<String, Object>) rows);
        } else if (rows instanceof List) {
            // This cast is unchecked, so elements that are not maps only fail later, where they
            // are read as maps.
            items = (List<Map<String, Object>>) rows;
        }

        return items;
    }

    @Override
    protected void onError(Throwable e) {
        PrireRoLog.w(SearchExecutor.class.getSimpleName(), "Failed to fetch results for search" , e);
    }

    @Override
    protected void onSuccess(List<Map<String, Object>> result) {
        onDone(result);
    }

    protected abstract void onDone(List<Map<String,Object>> results);
}
