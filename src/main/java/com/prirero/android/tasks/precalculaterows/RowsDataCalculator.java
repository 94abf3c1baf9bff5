/*
 * Turns raw row maps into precalculated row infos on the computation scheduler and emits them in
 * batches. Each row's agenda_type selects a render type from the nav doc, and that type's
 * calculator precalculates the row. Rows with no calculator are dropped.
 */
package com.prirero.android.tasks.precalculaterows;

import com.annimon.stream.Stream;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.ui.inflaters.datacalculator.RowInfoCalculator;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.utils.RenderValues;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RowsDataCalculator<I extends BaseRowInfo> {

    protected static final String TAG = "RowsDataCalculator";

    private static final int ROWS_LOADING_BATCH_SIZE = 300;
    private final List<Map<String, Object>> rowsRawData;
    protected final RenderableNavDoc navDoc;

    public RowsDataCalculator(RenderableNavDoc navDoc, List<Map<String, Object>> rowsRawData) {
        this.rowsRawData = rowsRawData;
        this.navDoc = navDoc;
    }

    public Observable<List<I>> getRowInfos() {
        // Empty input emits a single empty list. Without this, the empty-list filter below would
        // let the stream complete with no emission at all.
        if (rowsRawData.isEmpty()) {
            return Observable.just(Collections.emptyList());
        }

        // A batch is released when 300 infos have gathered or when a second has passed. For
        // example, 750 quickly calculated rows give 300, 300 and 150, though the timer can cut a
        // batch early. Idle seconds produce empty lists, which the filter drops.
        return Observable.<I>create(emitter -> {
                    Stream.of(rowsRawData)
                            .map(this::getRowInfo).filter(i -> i != null)
                            .forEach(emitter::onNext);
                    emitter.onComplete();
                })
                .subscribeOn(Schedulers.computation())
                .buffer(1, TimeUnit.SECONDS, ROWS_LOADING_BATCH_SIZE)
                .filter(list -> !list.isEmpty());
    }

    private I getRowInfo(Map<String, Object> row) {
        final RowInfoCalculator<I> rowInfoCalculator = getRowInfoCalculator(row);
        if (rowInfoCalculator == null) {
            return null;
        }

        return rowInfoCalculator.preCalculateRow(new RenderValues(row));
    }

    /**
     * The calculator depends only on the row's agenda_type. A null result makes getRowInfo skip
     * the row.
     */
    public RowInfoCalculator<I> getRowInfoCalculator(Map<String, Object> row) {
        final String agendaType = CouchTyper.toString(row.get("agenda_type"));
        return navDoc.getRowRenderType(agendaType).getRowInfoCalculator(navDoc);
    }
}
