/*
 * Base of the data-source loaders. A static factory picks a subclass by the data source's type,
 * and shared helpers reshape query results and wrap errors. Subclasses implement the two
 * deprecated callback methods, and the default load methods turn those callbacks into RxJava
 * Singles, so a subclass that only implements callbacks supports both styles. The factory sets
 * navDocId after construction, and in the shown code it appears only in error messages.
 */
package com.prirero.android.models.ds;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.DataSource;

import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

public abstract class SourceLoader {
    protected static final String TAG = SourceLoader.class.getSimpleName();

    /**
     * Taken from the application singleton at construction. Subclasses use it to find the active
     * event.
     */
    protected final PrireRoApplication prireRoApplication;

    protected final DataSource dataSource;

    /**
     * Stays null here. Only a loader that overrides withAdditionalRenderMapping assigns it.
     */
    protected Map<String, Object> additionalRenderMapping;

    @Nullable
    protected String navDocId;

    protected SourceLoader(DataSource dataSource) {
        this.prireRoApplication = PrireRoApplication.getInstance();
        this.dataSource = dataSource;
    }

    /**
     * @param dataSource                From which data will be loaded
     * @param additionalRenderMapping   additional mapping used for rendering
     * @return Initialized loader
     */
    public static SourceLoader forDataSource(
            DataSource dataSource,
            Map<String, Object> additionalRenderMapping,
            String navDocId
    ) throws IllegalStateException {
        // The base withAdditionalRenderMapping ignores the mapping, so it takes effect only when
        // the factory returns a loader that overrides it, such as CouchSourceLoader.
        return forDataSource(dataSource, navDocId)
                .withAdditionalRenderMapping(additionalRenderMapping);
    }

    /**
     * @param dataSource From which data will be loaded
     * @return Initialized loader
     */
    public static SourceLoader forDataSource(DataSource dataSource, String navDocId)
            throws IllegalStateException {

        SourceLoader loader = forDataSource(dataSource);
        loader.setNavDocId(navDocId);
        return loader;
    }

    protected static SourceLoader forDataSource(DataSource dataSource)
            throws IllegalStateException {
        if (dataSource == null) {
            throw new IllegalStateException("Source loading error, no DataSource found");
        }

        SourceLoader loader;

        // Any other source type gets UnExpectedSourceLoader, so an unsupported type fails later
        // through the consumer instead of throwing here.
        switch (dataSource.getSourceType()) {
            case JavaScript:
                loader = new JavaScriptSourceLoader(dataSource);
                break;
            case Enum:
                loader = new EnumSourceLoader(dataSource);
                break;
            case Couch:
                loader = new CouchSourceLoader(dataSource);
                break;
            case URL:
                loader = new UrlSourceLoader(dataSource);
                break;
            default:
                loader = new UnExpectedSourceLoader(dataSource);
        }
        return loader;
    }

    public void setNavDocId(String navDocId) {
        this.navDocId = navDocId;
    }

    /**
     * A null result gives an empty list. A map with a rows key contributes that list; otherwise
     * the whole response is turned into a list. For example, rows [{id: a, value: {x: 1}}, {id: b,
     * doc: {y: 2}, value: 3}] give [{x: 1}, {id: b, doc: {y: 2}, value: 3}], because only the
     * first row has a value without a doc.
     */
    protected List<Map<String, Object>> parseRawResponse(Object rawResponse) {
        if (rawResponse == null) {
            return Collections.emptyList();
        }

        Map<String, Object> asMap = CouchTyper.toMap(rawResponse, CouchTyper.FAIL.SKIP);
        List<Object> rawRows = (asMap.containsKey("rows"))
                ? CouchTyper.toListWithoutNulls(asMap.get("rows"))
                : CouchTyper.toListWithoutNulls(rawResponse);

        List<Map<String, Object>> rows = new ArrayList<>();

        // Rows with a "value" but no "doc": use the value as the document (like include_docs in a CouchDB view query)
        for (Map<String, Object> row : (List<Map<String, Object>>) (List) rawRows) {
            if (row.containsKey("value") && row.get("doc") == null) {
                Map<String, Object> value = CouchTyper.toNullableMap(row.get("value"));
                // When toNullableMap gives null for the value, the row is dropped rather than kept
                // whole.
                if (value != null) {
                    rows.add(value);
                }
            } else {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Unwraps one level of ExecutionException so the reported cause is the task's own failure. It
     * then wraps that cause in an IOException naming navDocId (the text null when unset) and the
     * data source.
     */
    protected Throwable fillDetails(Throwable exception) {
        if (exception instanceof ExecutionException) {
            exception = ((ExecutionException) exception).getCause();
        }
        return new IOException("Unable to load source for navDoc's id: " +
                String.valueOf(navDocId) + ", from data source" +dataSource, exception);
    }

    @Deprecated
    public abstract void loadSource(SourceConsumer consumer);

    @Deprecated
    public  abstract <T> void loadTypedSource(TypeReference<? extends T> targetType, TypedSourceConsumer<T> consumer);

    /**
     * Bridges the callback into a Single. A null source fails the Single with a
     * NoSuchElementException.
     */
    public <T> Single<T> load(TypeReference<? extends T> targetType) {
        // Each subscription starts a new typed load through loadTypedSource.
        return Single.<T>create(emitter -> {
            loadTypedSource(targetType, new TypedSourceConsumer<T>() {
                @Override
                public void onTypedSourceLoaded(@Nullable T source) {
                    if (source != null) {
                        emitter.onSuccess(source);
                    } else {
                        emitter.onError(new NoSuchElementException("The data source gave no result"));
                    }
                }

                @Override
                protected void onError(Throwable throwable) {
                    super.onError(throwable);
                    emitter.onError(throwable);
                }
            });
        });
    }

    public Single<List<Map<String, Object>>> load() {
        // Unlike the typed bridge, an empty list counts as a success. The SourceConsumer defaults
        // still log and report the error in handleError before this onError fails the Single.
        return Single.create(emitter -> loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(@NonNull List<Map<String, Object>> source) {
                emitter.onSuccess(source);
            }

            @Override
            public void onError(Throwable throwable) {
                emitter.onError(throwable);
            }
        }));
    }

    /**
     * Returns the same loader unchanged, so the factory's chained call works for every subclass.
     */
    public SourceLoader withAdditionalRenderMapping(Map<String, Object> additionalRenderMapping) {
        return this;
    }


}
