/*
 * Loads data-source rows from an HTTP endpoint whose URL and headers are Mustache templates,
 * rendered before each request. Both callback methods run loadRemoteData on an AsyncTask started
 * with execute. The untyped path reshapes the response with parseRawResponse; the typed path lets
 * UrlLoader decode straight into the target type. Errors reach the consumer through fillDetails.
 */
package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.RenderValues;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlSourceLoader extends SourceLoader {
    protected UrlSourceLoader(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * The untyped form asks for the response as a raw object, for parseRawResponse to reshape.
     */
    private Object loadRemoteData() throws IOException {
        return loadRemoteData(new PrireRoDatabase.RawObjectTypeReference());
    }

    /**
     * Load data from remote using 'sourceUrl' provided in {@link DataSource}
     * <p> It renders the provided url and headers before sending the request.
     *
     * @return Retrieved value
     */
    private <T> T loadRemoteData(TypeReference<T> resultType) throws IOException {
        // The JSON defaults go in first, so a data-source header with the same key replaces them.
        // Keys are compared exactly, so a header written as accept in lower case is added beside
        // Accept rather than replacing it.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.putAll(getRenderedHeaders());

        // A new RenderValues is built for each request, so the URL is rendered again on every
        // load.
        String sourceUrl = MustacheHelper.execute(dataSource.getSourceUrl(), new RenderValues());
        UrlLoader urlLoader = new UrlLoader(sourceUrl, headers);
        return urlLoader.get(resultType);
    }

    @Override
    public void loadSource(final SourceConsumer sourceConsumer) {
        new AsyncTask<Void, Void, List<Map<String, Object>>>() {
            @Override
            protected List<Map<String, Object>> doInBackground(Void... params) throws Exception {
                Object rawResponse = loadRemoteData();
                return parseRawResponse(rawResponse);
            }

            @Override
            protected void onError(Throwable exception) {
                sourceConsumer.handleError(fillDetails(exception));
            }

            @Override
            protected void onSuccess(List<Map<String, Object>> result) {
                sourceConsumer.handleSource(result);
            }
        }.execute();
    }

    @Override
    public <T> void loadTypedSource(
            final TypeReference<? extends T> targetType,
            final TypedSourceConsumer<T> consumer) {
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) throws Exception {
                // The unchecked cast relies on UrlLoader decoding the response into targetType.
                return (T) loadRemoteData(targetType);
            }

            @Override
            protected void onError(Throwable exception) {
                consumer.handleError(fillDetails(exception));
            }

            @Override
            protected void onSuccess(T result) {
                consumer.handleTypedSource(result);
            }
        }.execute();
    }

    /**
     * Render the headers of this data source.
     */
    protected Map<String, String> getRenderedHeaders() {
        // Both key and value are rendered. If two keys render to the same text, the one later in
        // the map's iteration order wins, since put replaces the earlier value.
        Map<String, String> mapping = dataSource.getSourceHeaders();

        // An empty mapping returns the shared empty map without building RenderValues.
        if (mapping.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, String> renderedMap = new HashMap<>();
        RenderValues renderValues = new RenderValues();
        for(Map.Entry<String, String> entry : mapping.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            String displayKey = MustacheHelper.execute(key, renderValues);
            String displayValue = MustacheHelper.execute(value, renderValues);

            renderedMap.put(displayKey, displayValue);
        }

        return renderedMap;
    }


}
