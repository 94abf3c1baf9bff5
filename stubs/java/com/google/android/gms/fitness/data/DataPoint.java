// Stand-in for Google Fit (com.google.android.gms:play-services-fitness), which is not served here:
// a plain in-memory history that reports back the step and distance points it is given.
package com.google.android.gms.fitness.data;

/** One reading of its source's data type at one time: the value of the type's field. */
public final class DataPoint {
    private final DataSource originalDataSource;
    private final long timestampMillis;
    private final Value value;

    public DataPoint(DataSource originalDataSource, long timestampMillis, Number value) {
        this.originalDataSource = originalDataSource;
        this.timestampMillis = timestampMillis;
        this.value = new Value(value);
    }

    public DataType getDataType() {
        return originalDataSource.getDataType();
    }

    public DataSource getOriginalDataSource() {
        return originalDataSource;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    /** The point's value; every type here has the one field. */
    public Value getValue(Field field) {
        return value;
    }
}
