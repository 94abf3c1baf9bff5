package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.ObjectMapperFactory;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Map;

/**
 * Loader for "enum" data sources, whose rows are written inline in the data source's "source"
 * (a list of rows, or a CouchDB-style result with "rows"). The callbacks get them at once on the
 * calling thread; the Singles deliver them on the main thread, as the other loaders do.
 */
public class EnumSourceLoader extends SourceLoader {

    EnumSourceLoader(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public void loadSource(final SourceConsumer sourceConsumer) {
        try {
            sourceConsumer.handleSource(parseRawResponse(dataSource.getSource()));
        } catch (RuntimeException e) {
            sourceConsumer.handleError(fillDetails(e));
        }
    }

    /**
     * Converts the inline source with Jackson; a source that does not fit the type is reported
     * to the consumer.
     */
    @Override
    public <T> void loadTypedSource(TypeReference<? extends T> targetType, TypedSourceConsumer<T> consumer) {
        T result;
        try {
            result = ObjectMapperFactory.getObjectMapper().convertValue(dataSource.getSource(), targetType);
        } catch (RuntimeException e) {
            consumer.handleError(fillDetails(e));
            return;
        }
        consumer.handleTypedSource(result);
    }

    @Override
    public Single<List<Map<String, Object>>> load() {
        return super.load().observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public <T> Single<T> load(TypeReference<? extends T> targetType) {
        return super.<T>load(targetType).observeOn(AndroidSchedulers.mainThread());
    }
}
