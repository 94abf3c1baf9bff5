// Stand-in for Google Fit (com.google.android.gms:play-services-fitness), which is not served here:
// a plain in-memory history that reports back the step and distance points it is given.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A history read: the types to read, a time range and an optional bucket length. */
public final class DataReadRequest {
    private final List<DataType> inputTypes;
    private final long startTimeMillis;
    private final long endTimeMillis;
    private final long bucketDurationMillis;

    private DataReadRequest(Builder builder) {
        this.inputTypes = builder.inputTypes;
        this.startTimeMillis = builder.startTimeMillis;
        this.endTimeMillis = builder.endTimeMillis;
        this.bucketDurationMillis = builder.bucketDurationMillis;
    }

    public List<DataType> getInputTypes() {
        return inputTypes;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    /** 0 when the request has no buckets. */
    public long getBucketDurationMillis() {
        return bucketDurationMillis;
    }

    public static final class Builder {
        private final List<DataType> inputTypes = new ArrayList<>();
        private long startTimeMillis;
        private long endTimeMillis;
        private long bucketDurationMillis;

        /**
         * Unlike Google Fit, this stub ignores the output type: a read gives back the stored raw
         * points of the input type rather than points aggregated into the output type.
         */
        public Builder aggregate(DataType inputType, DataType outputType) {
            inputTypes.add(inputType);
            return this;
        }

        public Builder aggregate(DataSource dataSource, DataType outputType) {
            inputTypes.add(dataSource.getDataType());
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            bucketDurationMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            startTimeMillis = timeUnit.toMillis(start);
            endTimeMillis = timeUnit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            if (startTimeMillis <= 0 || endTimeMillis < startTimeMillis) {
                throw new IllegalStateException("Invalid time range");
            }
            return new DataReadRequest(this);
        }
    }
}
