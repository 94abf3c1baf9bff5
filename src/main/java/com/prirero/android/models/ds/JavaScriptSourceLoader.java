/*
 * Gets data-source rows by running the data source's app script through AsExecutor, returned as an
 * RxJava Single. The script result is converted on the computation scheduler and delivered on the
 * Android main thread. The deprecated callback methods subscribe to the same pipelines and forward
 * to the consumer, wrapping errors with fillDetails. The two load methods return the Singles
 * directly, so their errors arrive without that wrapping.
 */
package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.ObjectMapperFactory;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public class JavaScriptSourceLoader extends SourceLoader {
    JavaScriptSourceLoader(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    @Deprecated
    public void loadSource(final SourceConsumer sourceConsumer) {
        loadSourceInner()
            .subscribe(sourceConsumer::handleSource, e -> {
                Throwable throwable = fillDetails(e);
                sourceConsumer.handleError(throwable);
            });
    }

    @Override
    public Single<List<Map<String, Object>>> load() {
        // Overrides the callback bridge in SourceLoader, so subscribers to this Single never pass
        // through a SourceConsumer or its logging and reporting.
        return this.loadSourceInner();
    }

    private Single<List<Map<String, Object>>> loadSourceInner() {
        return AsExecutor.getInstance().performScript(dataSource.getAppScriptInfo())
                .observeOn(Schedulers.computation())
                .map(this::parseRawResponse)
                .observeOn(AndroidSchedulers.mainThread())
        ;
    }

    @Override
    @Deprecated
    public <T> void loadTypedSource(TypeReference<? extends T> targetType, TypedSourceConsumer<T> consumer) {
        loadTypedSourceInner(targetType)
                .subscribe(consumer::handleTypedSource, e -> {
                    Throwable throwable = fillDetails(e);
                    consumer.handleError(throwable);
                });
    }

    @Override
    public <T> Single<T> load(TypeReference<? extends T> targetType) {
        return loadTypedSourceInner(targetType);
    }

    private <T> Single<T> loadTypedSourceInner(TypeReference<? extends T> targetType) {
        return AsExecutor.getInstance().performScript(dataSource.getAppScriptInfo())
                .observeOn(Schedulers.computation())
                .map(object -> ObjectMapperFactory.getObjectMapper()
                        .<T>convertValue(object, targetType))
                .observeOn(AndroidSchedulers.mainThread()
                )
        ;
    }
}
