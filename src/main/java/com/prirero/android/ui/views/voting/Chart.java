package com.prirero.android.ui.views.voting;

import androidx.annotation.NonNull;

import com.prirero.android.models.voting.Chartable;

import java.util.List;

/**
 * A view that draws voting results, one entry per chartable value.
 */
public interface Chart {

    void show(@NonNull List<? extends Chartable> chartables);
}
