// Stand-in for Google Fit (com.google.android.gms:play-services-fitness), which is not served here:
// a plain in-memory history that reports back the step and distance points it is given.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The history of data points kept on this device (one store for the whole process): points are
 * given with {@link #insertData}, and {@link #readData} returns those of the request's types and
 * time range, grouped in time buckets when the request asks for them.
 */
public class HistoryClient {
    private static final List<DataPoint> HISTORY = new ArrayList<>();

    HistoryClient(GoogleSignInAccount account) {
    }

    public Task<Void> insertData(DataSet dataSet) {
        synchronized (HISTORY) {
            HISTORY.addAll(dataSet.getDataPoints());
        }
        return Tasks.forResult(null);
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        List<DataType> types = request.getInputTypes();
        long start = request.getStartTimeMillis();
        long end = request.getEndTimeMillis();
        long bucketMillis = request.getBucketDurationMillis();

        List<DataSet> dataSets = new ArrayList<>();
        TreeMap<Long, List<List<DataPoint>>> buckets = new TreeMap<>();
        synchronized (HISTORY) {
            for (int i = 0; i < types.size(); i++) {
                List<DataPoint> matching = new ArrayList<>();
                for (DataPoint point : HISTORY) {
                    long time = point.getTimestampMillis();
                    if (point.getDataType().getName().equals(types.get(i).getName()) && time >= start && time < end) {
                        matching.add(point);
                    }
                }
                if (bucketMillis <= 0) {
                    dataSets.add(new DataSet(matching));
                    continue;
                }
                for (DataPoint point : matching) {
                    long bucketStart = start + (point.getTimestampMillis() - start) / bucketMillis * bucketMillis;
                    List<List<DataPoint>> perType = buckets.get(bucketStart);
                    if (perType == null) {
                        perType = new ArrayList<>();
                        for (int t = 0; t < types.size(); t++) {
                            perType.add(new ArrayList<DataPoint>());
                        }
                        buckets.put(bucketStart, perType);
                    }
                    perType.get(i).add(point);
                }
            }
        }
        List<Bucket> bucketList = new ArrayList<>();
        for (List<List<DataPoint>> perType : buckets.values()) {
            List<DataSet> bucketSets = new ArrayList<>();
            for (List<DataPoint> points : perType) {
                bucketSets.add(new DataSet(points));
            }
            bucketList.add(new Bucket(bucketSets));
        }
        return Tasks.forResult(new DataReadResponse(bucketList, dataSets));
    }
}
