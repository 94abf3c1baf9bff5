// Stand-in for Google Fit (com.google.android.gms:play-services-fitness), which is not served here:
// a plain in-memory history that reports back the step and distance points it is given.
package com.google.android.gms.fitness.data;

import java.util.List;

/** The data sets of one time bucket, one per requested type. */
public final class Bucket {
    private final List<DataSet> dataSets;

    public Bucket(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
