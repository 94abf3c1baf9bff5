// Stand-in for Google Fit (com.google.android.gms:play-services-fitness), which is not served here:
// a plain in-memory history that reports back the step and distance points it is given.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.List;

/** The result of a history read: buckets when the request had them, else one data set per type. */
public final class DataReadResponse {
    private final List<Bucket> buckets;
    private final List<DataSet> dataSets;

    public DataReadResponse(List<Bucket> buckets, List<DataSet> dataSets) {
        this.buckets = buckets;
        this.dataSets = dataSets;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
