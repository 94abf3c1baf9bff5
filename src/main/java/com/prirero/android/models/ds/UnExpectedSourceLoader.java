/*
 * A fallback loader for data sources whose type the factory does not handle. Both load methods log
 * a warning and report an IllegalStateException straight to the consumer, on the calling thread
 * and without fillDetails. The base load methods then turn that report into a failed Single.
 */
package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.PrireRoLog;

public class UnExpectedSourceLoader extends SourceLoader {
    protected UnExpectedSourceLoader(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public void loadSource(final SourceConsumer sourceConsumer) {
        PrireRoLog.w(TAG, "Unable to load source from DataSource with an unexpected type: " + dataSource);
        sourceConsumer.handleError(
                new IllegalStateException("Unable to load source from DataSource with an unexpected type")
        );
    }

    @Override
    public <T> void loadTypedSource(TypeReference<? extends T> targetType, TypedSourceConsumer<T> consumer) {
        PrireRoLog.w(TAG, "Unable to load source from DataSource with an unexpected type: " + dataSource);
        consumer.handleError(
                new IllegalStateException("Unable to load source from DataSource with an unexpected type")
        );
    }
}
